/*
 * Gives the birthday splash game's reward, a special resource whose amount grows with the score
 * and is capped at the award score, with an extra amount for the part of the score above a
 * configured threshold. showRewardWindow adds the two counts, applies the drop to the profile and
 * shows the chest award window, which pops the splash scene on OK.
 */
package com.garsanex.android.island.minigame.splash;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;

import java.util.ArrayList;

public class SplashBirthdayGame extends SplashGame {
    public SplashBirthdayGame(String user_type, ArrayList <String> effects) {
        super(user_type, effects);
    }

    @Override
    protected void showRewardWindow() {

        checkAchievement();

        String resource = specialResource();
        int awardCount = currentResourcesCount();
        int bonusAwardCount = bonusResourcesCount();

        // A single resource drop combines the base amount and the bonus amount.
        BonusDropItem resourceDropItem = new BonusDropItem("resource", awardCount + bonusAwardCount, resource);

        String title = Game.getStringById((String)mConfig.get("awardTitle"));
        String window_text = String.format(Game.getStringById((String)mConfig.get("awardText")), String.valueOf(mScore));
        String passedPath = getChestIcon();

        ArrayList<BonusDropItem> drop = new ArrayList<BonusDropItem>();
        drop.add(resourceDropItem);

        // The drop is applied before the window opens, so the reward is granted even if the window
        // is dismissed some other way.
        ServiceLocator.getBonuses().applyDropItems(drop);

        BonusChestAwardWindow.show(drop, title, window_text, passedPath, new BonusChestAwardWindow.onClickListener() {
            @Override
            public void onOk() {

                // Exceptions from popping the scene are printed rather than passed on, so a
                // missing scene cannot break the OK handler.
                try {
                    if (SplashScene.instance() != null)
                        SplashScene.instance().popScene(null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, Game.getStringById(R.string.gift_button_take), true);

    }

    public int currentResourcesCount() {

        // Gives two units per 1000 points of the score capped at scoreForAward; for example, a
        // score of 7000 with a cap of 6000 gives 12.
        return AndroidHelpers.getIntValue((Math.min(mScore, scoreForAward())/1000)*2);
    }

    public int bonusResourcesCount() {
        int round = bonusScoreAfterCount();
        if (mScore < round)
            return 0;

        // Counts only the points above the threshold, up to the cap; for example, a score of 7000,
        // a cap of 6000 and a threshold of 2000 give 4000 points, which is 8 units.
        int bonusScore = Math.min(Math.min(mScore, scoreForAward()) - round, scoreForAward());
        return AndroidHelpers.getIntValue(((bonusScore/1000))*2);
    }

    public String specialResource() {

        return (String) mConfig.get("specialResource");
    }

    public int bonusScoreAfterCount() {

        return AndroidHelpers.getIntValue(mConfig.get("bonusScoreAfterCount"));
    }

    public int needSpecialResourceCount() {

        return AndroidHelpers.getIntValue(mConfig.get("needSpecialResourceCount"));
    }
}
