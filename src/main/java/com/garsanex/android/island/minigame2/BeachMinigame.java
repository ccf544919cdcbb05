/*
 * Runs the beach variant of the splash minigame, with its limits, rewards and result text all
 * taken from the network client's task settings for "beach" at the current difficulty. The
 * constructor and initGame set up either a move budget or a time limit. offerExtraSteps decides
 * when the round is over and schedules giveBonus. giveBonus builds the reward list and shows
 * RewardDialog: continuing grants more moves or time, while cancelling finishes the game, logs it,
 * saves and drops the rewards, and reports the rating. Money, experience and rating are all
 * computed from the score counted in whole thousands.
 */
package com.garsanex.android.island.minigame2;

import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.BonusChestInfoDialog;
import com.garsanex.android.island.minigame.GamerMinigame;
import com.garsanex.android.island.minigame.MinigameProgress;
import com.garsanex.android.island.minigame3.RewardDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BeachMinigame extends SplashGame {

    public BeachMinigame(String minigame_id, ArrayList<String> bonus_ids, int startDifficulty) {
        super(minigame_id, bonus_ids, startDifficulty);
        maxSteps = ServiceLocator.getNetworkClient().getTaskTime(minigame_id, startDifficulty);
        stepCount = ServiceLocator.getNetworkClient().getTaskMoves(minigame_id, startDifficulty);
    }


    @Override
    public void offerExtraSteps(long delay) {
        // An open reward dialog means a round end is already being handled, so a second one is not
        // scheduled.
        if (RewardDialog.isShowing)
            return;
        // Only time mode has a nonzero maxSteps, so outOfTime stays false in move mode. Example:
        // maxSteps 60 and stepsTaken 60 gives true.
        boolean outOfTime = (getMaxSteps() != 0) && (stepsTaken >= getMaxSteps());
        // The round is still live while moves remain and time has not run out. In time mode
        // initGame sets extraSteps to 1, so only the time check can end the round.
        if (extraSteps > 0 && !outOfTime)
            return;
        // after the delay, the end-of-game bonus runs on the director's queue
        extraStepExecutor = new ScheduledThreadPoolExecutor(1);
        extraStepExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        giveBonus();
                    }
                });
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void initGame() {
        super.initGame();
        // The task type picks the mode. If it is neither "moves" nor "time", the values set by the
        // constructor and superclass stay as they are.
        if (ServiceLocator.getNetworkClient().getTaskType("beach", difficulty).equals("moves")) {
            extraSteps = ServiceLocator.getNetworkClient().getTaskMoves("beach", difficulty);
            stepCount = extraSteps;
            // A maxSteps of 0 switches off the time test in offerExtraSteps and the time display
            // in the info panel.
            maxSteps = 0;
            stepsTaken = 0;
        } else if (ServiceLocator.getNetworkClient().getTaskType("beach", difficulty).equals("time")) {
            // extraSteps of 1 keeps offerExtraSteps from ending the round until time runs out.
            // stepCount of 0 keeps onContinue from granting moves and hides step-label updates in
            // the panel.
            extraSteps = 1;
            stepCount = 0;
            maxSteps = ServiceLocator.getNetworkClient().getTaskTime("beach", difficulty);
            stepsTaken = 0;
        }
    }


    @Override
    protected void giveBonus() {
        if (RewardDialog.isShowing)
            return;
        int finalScore = ServiceLocator.getNetworkClient().getTaskScore("beach", difficulty);
        final int money = (int) getMoneyReward();
        final int exp = (int) getExpReward();
        int ratingPoints = getRatingPoints();
        // Clamps the score-based rating to 0..30 before the win bonus is added, so a winning total
        // can exceed 30.
        ratingPoints = ratingPoints < 0 ? 0 : ratingPoints;
        ratingPoints = Math.min(ratingPoints, 30);
        // A win means the score reached the task's target score, and that test is repeated below
        // for the chest and isWin.
        if (score >= finalScore)
            ratingPoints += ServiceLocator.getNetworkClient().getRatingPoints("beach", difficulty);
        final ArrayList<RewardItem> bonuses = new ArrayList<RewardItem>();
        if (score >= finalScore) {
            String bonusChest = ServiceLocator.getNetworkClient().getRewardChest("beach", difficulty);
            String bonusName = ServiceLocator.getUserProfile().getItemProvider().getBonusName(bonusChest);
            BonusTable table = BonusTable.loadByName(bonusName);
            // The chest rolled on a win is the reward chest configured for this difficulty,
            // resolved to a bonus table through its bonus name.
            ArrayList<RewardItem> addBonuses = table.rollDefault();
            CounterManager.getInstance().add(1L, "minigame_bonus_difficulty_" + difficulty + "_applied");
            bonuses.addAll(addBonuses);
        }
        if (money > 0)
            bonuses.add(new RewardItem("money1", money));
        if (exp > 0)
            bonuses.add(new RewardItem("exp", exp));
        if (ratingPoints > 0)
            bonuses.add(new RewardItem("minigame_rating_points", ratingPoints, "minigame_rating_points"));
        final String title = IslandGameController.getLocalizedStringById(R.string.splash_game_end_title);
        String chest = getChestIcon();
        String result = getResultText();
        final boolean isWin = score >= finalScore;
        if (isWin)
            SoundManager.playEffect(R.raw.quest);
        // Copies the rating into a final local so the anonymous callbacks below can capture it.
        final int finalRating = ratingPoints;
        RewardDialog.show(title, result, chest, isWin, bonuses, new RewardDialog.RewardListener() {
            @Override
            public void onContinue() {
                // Move mode (stepCount > 0) continues with 5 more moves.
                if (stepCount > 0) {
                    extraSteps = 5;
                }
                if (maxSteps > 0) {
                    // In time mode, moving stepsTaken back leaves getAdditionTimeCount() units.
                    // Example: maxSteps 60 and an addition of 15 gives stepsTaken 45, so 15
                    // remain.
                    stepsTaken = maxSteps - getAdditionTimeCount();
                }
                if (listener != null)
                    listener.onStepChanged(extraSteps);
            }


            @Override
            public void onCancel3() {
                // The game is finished and the window closed first. A failure while closing is
                // printed and swallowed so logging, saving and rewarding still run.
                finishGame(false);
                try {
                    if (PursuitWindow.getCurrent() != null)
                        PursuitWindow.getCurrent().close(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String gameType = ServiceLocator.getNetworkClient().getTaskType("beach", difficulty);
                EventLogger.getInstance().logEvent("beach_minigame_finished", "difficulty", difficulty, "gameType",
                    gameType, "score", score, "isWin", isWin ? 1 : 0);
                // Rewards are saved to the server store before they are dropped on the map.
                ServiceLocator.getServerStore().saveRewards(bonuses);
                showRewards(bonuses);
                if (isWin) {
                    // Only a win raises the difficulty, and a win at beach difficulty 8 or higher
                    // also counts toward the max-level achievement.
                    ServiceLocator.getNetworkClient().changeDifficulty(1);
                    if (minigameId.equals("beach") && difficulty >= 8) {
                        AchievementManager.getInstance().increaseCounter(1L, "count_minigame_maxLevel_finish");
                    }
                }

                ServiceLocator.getNetworkClient().sendResult(finalRating, new MinigameProgress.MinigameCallback() {
                    @Override
                    public void onSuccess(Object object) {

                        // The rating is added locally only after the server accepts the result. A
                        // failure leaves it unchanged.
                        ServiceLocator.getNetworkClient().addRatingPoints(finalRating);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });
    }

    /**
     * Finds the map object stored under GamerMinigame.badgeOffset. It is removed from the map only
     * when it is a GamerMinigame, but its sprite position is still read afterwards as the drop
     * point.
     */
    private void showRewards(ArrayList<RewardItem> rewards) {
        IslandObject object = ServiceLocator.getGameController().getPlayerStats().getObjectByKey(GamerMinigame.badgeOffset);
        if (object != null && object instanceof GamerMinigame)
            IslandScene.getInstance().getMapLayer().removeObject(object);
        // The drop position is read from the object, so items are dropped only when it exists.
        if (object != null)
            ServiceLocator.getMapController().dropItems(rewards, object.getMainSprite().getPosition());
    }

    @Override
    public String getChestIcon() {
        String chest = ServiceLocator.getNetworkClient().getRewardChest("beach", difficulty);
        // Builds a path under "icons/" from the icon name of the reward chest set for this
        // difficulty.
        return "icons/" + ServiceLocator.getUserProfile().getItemProvider().getIconName(chest);
    }

    @Override
    public void showPossibleAward() {
        final String title = IslandGameController.getLocalizedStringById(R.string.Gain);
        final String message = IslandGameController.getLocalizedStringById(R.string.minigame_possible_award);
        final String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);

        // Unchecked casts over the game config: a missing "beach" entry makes the second get throw
        // a NullPointerException.
        ArrayList<String> items = (ArrayList<String>) ((HashMap) GameConfig.getInstance().getMinigame().get("beach")).get("possible_award");

        ArrayList<Object> positionItems = new ArrayList<Object>();
        ArrayList<String> positionDescription = new ArrayList<String>();
        // positionItems and positionDescription are filled in step with items, so index i in each
        // list refers to the same award.
        for (String itemName : items) {
            Object item;
            item = ServiceLocator.getUserProfile().getItemProvider().getAwardItem(itemName);
            positionItems.add(item);
            positionDescription.add(IslandGameController.getLocalizedString(itemName + "_possible_award"));
        }

        String infoLabelText = IslandGameController.getLocalizedStringById(R.string.minigame_possible_award);
        BonusChestInfoDialog.show(title, message, items, positionItems, new BonusChestInfoDialog.DismissCallback() {
            @Override
            public void onClose() {
                // Closing the dialog resumes the game, which is expected to have been paused while
                // the award list was shown.
                resume();
            }
        }, buttonText, positionDescription, infoLabelText, 0);
    }

    public String getResultText() {
        String gameType = ServiceLocator.getNetworkClient().getTaskType("beach", difficulty);
        int finalScore = ServiceLocator.getNetworkClient().getTaskScore("beach", difficulty);
        String result;
        if (score >= finalScore) {
            // Difficulty 8 and above gets the max-difficulty win text, the same threshold used for
            // the achievement in giveBonus.
            if (difficulty >= 8) {
                result = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_won_max_diff), score);
            } else {
                result = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_won_not_max_diff), score);
            }
        } else {
            if (gameType.equals("moves")) {
                // A loss reports the shortfall. Example: target 5000 and score 3200 gives 1800.
                result = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_lost_add_moves), finalScore - score);
            } else {
                result = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_lost_add_time), finalScore - score);
            }
        }
        return  result;
    }



    public double getDifficultyMultiplier() {
        // Grows by 6% per player level from 10 at level 2. Example: level 4 gives 10 × 1.06² ≈
        // 11.24.
        return 10 * Math.pow(1.06f, ServiceLocator.getUserProfile().getLevel() - 2);
    }

    public double getDifficulty() {
        return ServiceLocator.getNetworkClient().getDiffModifier("beach", difficulty);
    }

    public double getMoneyReward() {
        int barrels = score / 1000;
        // Example: score 3500 gives 3 barrels. With a modifier of 1.0 at level 2 this is 3 × 45 ×
        // 10 + 100 = 1450. A score under 1000 still yields 100.
        return barrels * (getDifficulty() * 45) * getDifficultyMultiplier() + 100;
    }

    public double getExpReward() {
        int barrels = score / 1000;
        // Example: 3 barrels, modifier 1.0, level 2 gives 3 × 1.5 × 2 + 1 = 10, and giveBonus
        // truncates to int.
        return barrels * (getDifficulty() * 1.5) * ServiceLocator.getUserProfile().getLevel() + 1;
    }

    public int getRatingPoints() {
        // One point per full 1000 score, capped at 30. A negative score gives a negative value,
        // which giveBonus clamps to 0.
        return Math.min(score / 1000, 30);
    }

    @Override
    public int getScoreForAward() {
        // The info panel counts down from this target score.
        return ServiceLocator.getNetworkClient().getTaskScore("beach", difficulty);
    }

}
