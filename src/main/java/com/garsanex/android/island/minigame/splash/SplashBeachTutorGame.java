/*
 * Tutorial beach splash game that turns the final score and the player's level into rewards and
 * shows the award and chest windows. showRewardWindow builds drop items, adding the configured
 * award bonus only when the score reaches scoreForAward and adding money and experience when they
 * are positive, applies them through the bonuses service, then shows the award window, whose OK
 * button pops the splash scene. showChest lists the configured possible awards and resumes the
 * game when dismissed. Money and experience grow per full 1000 points of score.
 */
package com.garsanex.android.island.minigame.splash;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;

import java.util.ArrayList;

public class SplashBeachTutorGame extends SplashGame {
    public SplashBeachTutorGame(String gameName, ArrayList<String> config) {
        super(gameName, config);
    }

	/**
	 * The drop items are applied before the window opens, so the rewards are granted however the
	 * window is closed.
	 */
	protected void showRewardWindow() {
        final int needScore = scoreForAward();
        // Money and experience are truncated to int; a zero result adds no drop item.
        int money = (int) currentMoney();
        int exp = (int) currentExp();
        ArrayList<BonusDropItem> items = new ArrayList<>();

        if(mScore >= needScore) {
            Bonus awardBonus = Bonus.makeBonus((String)mConfig.get("awardBonus"));
            items.addAll(awardBonus.apply());
        }

        if(money > 0) {
            BonusDropItem item = new BonusDropItem("money1", money, "money1");
            items.add(item);
        }
        if(exp > 0){
            BonusDropItem itemExp = new BonusDropItem("exp", exp, "exp");
            items.add(itemExp);
        }

        String title = Game.getStringById((String) mConfig.get("awardTitle"));
        String text = String.format(Game.getStringById((String) mConfig.get("awardText")), String.valueOf(mScore));
        String image = this.getChestIcon();

        ServiceLocator.getBonuses().applyDropItems(items);

        BonusChestAwardWindow.show(items, title, text, image, new BonusChestAwardWindow.onClickListener() {
                                    public void onOk() {
                                        try
                                        {
                                            // The scene instance may be null by now, so it is
                                            // checked, and any failure while popping is only
                                            // printed.
                                            if(SplashScene.instance() != null)
                                                SplashScene.instance().popScene(null);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                    }
                                },
                Game.getStringById(R.string.gift_button_take), true);
	}

    public void showChest() {
        final String title = Game.getStringById((String) mConfig.get("possibleAwardTitle"));
        final String text = String.format(Game.getStringById((String) mConfig.get("possibleAwardText")), String.valueOf(scoreForAward()));
        final String image = this.getChestIcon();
        // The possible awards come straight from the config list and are shown without being
        // applied.
        ArrayList items = (ArrayList)mConfig.get("possible_award");
		BonusChestInfoWindow.show(title, text, image, items, new BonusChestInfoWindow.onClickListener() {
            public void onDismiss() {
                resumeGame();
            }

            public void onClick() {
            }
        }, null);
	}

    /**
     * Level factor 10 * 1.06^(level - 2): level 2 gives 10, and level 12 gives about 17.9.
     */
    public double levelKoef() {
        return 10 * Math.pow(1.06f, (ServiceLocator.getProfileState().getLevel() - 2));
    }

    public double currentMoney() {
        // Integer division counts full thousands: a score of 2500 gives 2, so at level 2 the money
        // is 100 + 10 * 45 * 2 * 0.1 = 190.
        int harvest = mScore / 1000;

        return 100 + levelKoef() * 45 * harvest * 0.1;
    }

    public double currentExp() {
        int rationality = mScore / 1000;

        // Level 10 with a score of 3000 gives 1 + 3 * 10 * 0.35, about 11.5, which
        // showRewardWindow truncates to 11.
        return 1 + rationality * ServiceLocator.getProfileState().getLevel() * 0.35f;
    }

}
