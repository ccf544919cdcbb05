/*
 * Runs a config-driven variant of the splash minigame whose award dialog texts, bonus table and
 * possible-award list all come from the game's config map. giveBonus computes money and experience
 * from the score in whole thousands and adds a rolled bonus when the target score is reached. It
 * saves the rewards to the server store before the dialog is shown, so closing the dialog only
 * closes the window. showPossibleAward shows the configured list and resumes the game when
 * dismissed.
 */
package com.garsanex.android.island.minigame2;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class RewardMinigame extends SplashGame {

	public RewardMinigame(String minigame_id, ArrayList<String> bonus_ids) {
		super(minigame_id, bonus_ids);
	}

	@Override
	protected void giveBonus() {
        int finalScore = getScoreForAward();
		final int money = (int) getMoneyReward();
		final int exp = (int) getExpReward();
        final ArrayList<RewardItem> bonuses = new ArrayList<RewardItem>();

        // The bonus table named by config "awardBonus" is rolled only when the score reaches
        // getScoreForAward().
        if (score >= finalScore) {
            String bonusName = (String) config.get("awardBonus");
            BonusTable table = BonusTable.loadByName(bonusName);
            ArrayList<RewardItem> bonus = table.rollDefault();
            bonuses.addAll(bonus);
        }

        if (money > 0)
            bonuses.add(new RewardItem("money1", money, "money1"));
        if (exp > 0)
            bonuses.add(new RewardItem("exp", exp, "exp"));

        String titleId = (String) config.get("awardTitle");
        final String title = IslandGameController.getLocalizedString(titleId);
        String textId = (String) config.get("awardText");
        // The award text is formatted with the score as a string.
        String text = String.format(IslandGameController.getLocalizedString(textId), String.valueOf(score));
        final String chest = getChestIcon();

        // Rewards are stored before the dialog appears, so they are kept even if the dialog is
        // never closed.
        ServiceLocator.getServerStore().saveRewards(bonuses);

        ChestRewardDialog.show(bonuses, title, text, chest, new ChestRewardDialog.DismissCallback() {
            @Override
            public void onClosed() {
                try {
                    // Errors while closing the window are printed and swallowed.
                    if (PursuitWindow.getCurrent() != null)
                        PursuitWindow.getCurrent().close(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, IslandGameController.getLocalizedStringById(R.string.gift_button_take), true);
	}

    @Override
    public void showPossibleAward() {
        ArrayList<String> possibleAwards = (ArrayList<String>) config.get("possible_award");
        String title = IslandGameController.getLocalizedString((String) config.get("possibleAwardTitle"));
        // The text is formatted with the target score, and only dismissal resumes the game.
        // Confirm does nothing.
        String text = String.format(IslandGameController.getLocalizedString((String) config.get("possibleAwardText")), String.valueOf(getScoreForAward()));
        String chest = getChestIcon();
        ChestRewardDialog2.show(title, text, chest, possibleAwards, new ChestRewardDialog2.RewardCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onDismiss4() {
                resume();
            }
        }, null);
    }

    public double getDifficultyMultiplier() {
        double playerLevel = ServiceLocator.getUserProfile().getLevel();
        return 10 * Math.pow(1.06f, playerLevel - 2);
    }

    public double getMoneyReward() {
        int barrels = score / 1000;
        // Example: score 3000 at level 2 gives 3 × (10 × 45) × 0.1 + 100 = 235.
        return barrels * (getDifficultyMultiplier() * 45) * 0.1 + 100;
    }

    public double getExpReward() {
        int playerLevel = ServiceLocator.getUserProfile().getLevel();
        int barrels = score / 1000;
        // Example: score 3000 at level 2 gives 3 × 2 × 0.35 + 1 = 3.1, which giveBonus truncates
        // to 3.
        return barrels * playerLevel * 0.35f + 1.0f;
    }

}
