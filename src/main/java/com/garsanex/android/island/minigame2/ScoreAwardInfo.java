/*
 * Extends SplashGame with a special-resource reward scaled by score. giveBonus grants the base
 * amount plus any amount above a threshold as a single resource reward. It then shows a chest
 * dialog whose closing calls PursuitWindow's finish callback. The resource name, threshold and
 * required count come from config keys, and BirthdayRewardPanel reads the same getters for its
 * labels.
 */
package com.garsanex.android.island.minigame2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class  ScoreAwardInfo extends SplashGame {
    public ScoreAwardInfo(String name, ArrayList<String> cfg) {
        super(name, cfg);
    }

    @Override
    protected void giveBonus(){
        // Counters are reported before the reward is built.
        reportCounters();
        String resourceName = getSpecialResourceName();
        int resouceCount = getResourceAmount() + getBonusResourceAmount();

        RewardItem rId = new RewardItem("resource", resouceCount, resourceName);

        String title = IslandGameController.getLocalizedString((String) config.get("awardTitle"));
        // The award text is a localized format string filled with the current score.
        String text = String.format(IslandGameController.getLocalizedString((String)config.get("awardText")), String.valueOf(score));

        String chestIcon = getChestIcon();

        ArrayList<RewardItem> rewards = new ArrayList<>();
        rewards.add(rId);

        // Rewards are applied before the dialog appears, so they are granted however the dialog is
        // closed.
        ServiceLocator.getServerStore().applyRewards(rewards);

        ChestRewardDialog.show(rewards, title, text, chestIcon,
                new ChestRewardDialog.DismissCallback() {
                    @Override
                    public void onClosed() {
                        // Exceptions from the finish callback are printed and swallowed, so
                        // closing the dialog does not pass them on.
                        try {
                            if (PursuitWindow.getFinishCallback() != null) {
                                PursuitWindow.getFinishCallback().onFinish(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                IslandGameController.getLocalizedStringById(R.string.gift_button_take),
                true);
    }


    public int getResourceAmount(){
        // The score is capped at getScoreForAward() and earns 2 per 1000 points: a score of 5000
        // with an award score of 4000 gives 8.
        return CommonUtils.toInt(Math.min(score, getScoreForAward())/1000*2);
    }

    public int getBonusResourceAmount(){
        // Below the threshold there is no bonus. Above it, the capped score minus the threshold
        // earns 2 per 1000: score 5000, award score 4000 and threshold 2000 give 4.
        if(score < getBonusThreshold()){
            return 0;
        }

        return CommonUtils.toInt(Math.min(Math.min(score, getScoreForAward()) - getBonusThreshold(), getScoreForAward()) / 1000 * 2);
    }

    public String getSpecialResourceName(){
        return (String) config.get("specialResource");
    }

    public int getBonusThreshold(){
        // Read from the config key bonusScoreAfterCount; getRequiredSpecialCount reads
        // needSpecialResourceCount the same way.
        return CommonUtils.toInt(config.get("bonusScoreAfterCount"));
    }

    public int getRequiredSpecialCount(){
        return CommonUtils.toInt(config.get("needSpecialResourceCount"));
    }
}
