package com.garsanex.android.island.minigame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

/**
 * State for one minigame round, built from the config entry named by minigameId. The tick timer
 * starts in the constructor, and finish stops it.
 */
public class MiniGame {

    public int stepCount;
    public int width;
    public int height;

    public int stepsTaken;
    protected int difficulty;
    public int score;
    public int bonusCount;
    public int maxSteps;
    public String minigameId;
    public HashMap<String, Object> config;
    public Cell[][] cells;
    public boolean finished;
    public boolean finishedFlag;
    public int extraSteps;
    public MinigameListener listener;
    public ScheduledThreadPoolExecutor tickExecutor;
    public ScheduledThreadPoolExecutor extraStepExecutor;
    public HashMap<String, Object> achievements;

    public int paused;

    public ArrayList<Cell> cellsA = new ArrayList<Cell>();
    public ArrayList<Cell> cellsB = new ArrayList<Cell>();
    public ArrayList<Cell> cellsC = new ArrayList<Cell>();

    public interface MinigameListener {
        public void onExtraStepsChanged(int extraSteps);
        public void onStepChanged(int step);
    }

    public ArrayList<MinigameBooster> boosters;


    public MiniGame(String minigameId, ArrayList<String> boosterIds){
        this.minigameId = minigameId;
        config = (HashMap<String, Object>)GameConfig.getInstance().getMinigame().get(minigameId);
        width = CommonUtils.toInt(config.get("width"));
        height = CommonUtils.toInt(config.get("height"));
        tickExecutor = new ScheduledThreadPoolExecutor(1);
        // Fires every second on a worker thread, but tick is posted to the main handler so game
        // state is touched on one thread.
        tickExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                });
            }
        },1000,1000,TimeUnit.MILLISECONDS);

        if(boosterIds == null) {
            boosters = new ArrayList<MinigameBooster>();
        } else {
            boosters = ServiceLocator.getNetworkClient().createBoosters(boosterIds);
        }

        // With maxSteps left at 0, tick does nothing until something sets it.
        maxSteps = 0;
        stepCount = getStepCountConfig();
        difficulty = 1;
        paused = 0;
    }

    protected void tick(){
        // Once stepsTaken reaches maxSteps, each later tick reports -1 to the listener instead of
        // a step.
        if (!finished && getMaxSteps()!=0 && paused!=1)
        {
            if (stepsTaken < getMaxSteps()) {
                if (listener != null) {
                    listener.onStepChanged(stepsTaken);
                }
                ++stepsTaken;
            } else {
                if (listener != null) {
                    listener.onStepChanged(-1);
                }
            }
        }
    }

    public void pause() {
        paused = 1;
    }

    public void resume() {
        paused = 0;
    }

    public void setListener(MinigameListener listener) {
        this.listener = listener;
    }

    public HashMap<String, Object> getConfig(){
        return config;
    }

    public String pickRandomCell(){
        ArrayList<String> cellList = (ArrayList<String>)config.get("cells");
        // Picks uniformly from config "cells". An empty list makes nextInt throw.
        String retval = cellList.get(new Random().nextInt(cellList.size()));
        return retval;
    }

    public String getPathPrefix(){
        String retval = "";
        if (config.containsKey("file_path_prefix")){
            retval = (String)config.get("file_path_prefix");
        }
        return retval;
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void offerExtraSteps(long delay) {
        // Runs only while no extra steps have been granted, so the offer is made at most once per
        // round.
        if(extraSteps <= 0) {
            final int extraSteps = CommonUtils.toInt(config.get("additionalStepCount"));
            final int price = CommonUtils.toInt(config.get("additionStepPrice"));

            // canOfferExtraSteps is false here, so in this class the round always just finishes
            // after the delay.
            if (!canOfferExtraSteps() || extraSteps <= 0 || price <= 0) {
                extraStepExecutor = new ScheduledThreadPoolExecutor(1);
                extraStepExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }, delay, TimeUnit.MILLISECONDS);
                return;
            }

            final String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            final String message = String.format(IslandGameController.getLocalizedStringById(R.string.match3_additional_step_alert_text), extraSteps);
            final String buyText = String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text), price);
            final String cancelText = IslandGameController.getLocalizedStringById(R.string.cancelText);

            final CountdownDialog.Callback confirm = new CountdownDialog.Callback() {
                @Override
                public void onConfirm() {
                    // Prices are compared and spent as negative amounts, matching the piastre API.
                    if (ServiceLocator.getUserProfile().hasEnoughPiastres(-price)) {
                        // The local extraSteps shadows the field. This copies the config value
                        // into the field.
                        MiniGame.this.extraSteps = extraSteps;
                        if (listener != null) {
                            listener.onExtraStepsChanged(MiniGame.this.extraSteps);
                        }

                        ServiceLocator.getUserProfile().spendPiastres(-price);
                        EventLogger.getInstance().logEvent("egi", "type", "action", "itemId", "minigame_additional_step", "minigameId", minigameId, "cost", price);
                    } else {
                        MessageDialog.Callback callback = new MessageDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                MoneyTypeActions.selectPiastres();
                            }
                        };
                        MessageDialog.Callback cancelCallback = new MessageDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                finish();
                            }
                        };
                        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedStringById(R.string.notEnoughMoney1Error), IslandGameController.getLocalizedStringById(R.string.depositMoneyText), callback, null, null, cancelCallback);
                    }
                }
            };

            final CountdownDialog.Callback cancel = new CountdownDialog.Callback() {
                @Override
                public void onConfirm() {
                    finish();
                }
            };

            final Bitmap piastr = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.piastr_small);


            extraStepExecutor = new ScheduledThreadPoolExecutor(1);
            extraStepExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            CountdownDialog.show(title, message, buyText, confirm, piastr, cancelText, cancel, null);
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);

        }
    }

    public boolean canOfferExtraSteps() {
        return false;
    }

    public int getScoreForAward() {
        return CommonUtils.toInt(config.get("scoreForAward"));
    }

    public void finish() {
        if(tickExecutor != null) {
            tickExecutor.shutdown();
            tickExecutor = null;
        }

        // Achievements count only when the round really ended: no extra steps were bought and
        // steps were configured, or every timed step was used. The finished flag is not set here.
        if ((extraSteps <= 0 && stepCount > 0) || (stepsTaken >= maxSteps && maxSteps > 0)) {
            if (!finished) {
                AchievementManager.getInstance().increaseCounter(1, "count_finish_minigame_" + minigameId);
                AchievementManager.getInstance().setCounterIfGreater(score, "count_score_finish_minigame_" + minigameId);
                AchievementManager.getInstance().setCounterIfGreater(score, "count_score_finish_minigame_" + minigameId + "_difficulty_" + getDifficultyName(difficulty));
            }
        }

        // Flushes even when no achievement was counted.
        ServiceLocator.getNetworkClient().flush();
    }

    /**
     * 1 to 3 and anything 0 or below give easy, 4 and 5 give medium, 6 and 7 give hard, and 8 and
     * above give extra_hard.
     */
    public String getDifficultyName(int difficulty) {
        String difficultyName = "easy";
        if(difficulty > 3 &&  difficulty < 6) {
            difficultyName = "medium";
        } else if(difficulty >= 6 &&  difficulty <= 7){
            difficultyName = "hard";
        } else if(difficulty > 7){
            difficultyName = "extra_hard";
        }

        return difficultyName;
    }

    public String getCellBonus(){
        return (String) config.get("cell_bonus");
    }

    public ArrayList<Cell> findMatchingCells(Cell cell) {
        ArrayList<Cell> list = new ArrayList<Cell>();

        for(int i = 0; i < width; ++i) {
            for(int j = 0; j < height; ++j) {
                Cell c = cells[i][j];
                // Compared by reference, so the cell itself is left out while equal-kind cells are
                // kept. Cleared cells all share the kind "" and match each other.
                if (c.kind.equals(cell.kind) && c != cell) {
                    list.add(c);
                }
            }
        }

        return list;
    }

    public HashMap<String, Object> getAchievements() {
        HashMap<String, Object> empty = new HashMap<String, Object>();
        return config.containsKey("achievements") ? (HashMap<String, Object>)config.get("achievements") : empty;
    }

    public boolean isFinished() {
        return finishedFlag;
    }

    public void markFinished() {
        finishedFlag = true;
    }

    public int getEnergyRefresh() {
        return CommonUtils.toInt(config.get("energy_refresh"));
    }

    public static String getMinigameType(String minigameId) {
        HashMap<String, Object> minigameConfig = (HashMap<String, Object>)GameConfig.getInstance().getMinigame().get(minigameId);
        return minigameConfig == null || !minigameConfig.containsKey("type") ? "" : (String)minigameConfig.get("type");
    }

    public static String getMinigameFaq(String minigameId) {
        HashMap<String, Object> minigameConfig = (HashMap<String, Object>)GameConfig.getInstance().getMinigame().get(minigameId);
        return minigameConfig == null || !minigameConfig.containsKey("faq") ? "" : (String)minigameConfig.get("faq");
    }

    public int getStepCountConfig(){
        return CommonUtils.toInt(config.get("step_count"));
    }

    public int getCommonPoint() { return CommonUtils.toInt(config.get("common_point")); }

    public int getAdditionalPoint() { return CommonUtils.toInt(config.get("additional_point")); }

    public int getAdditionTimeCount() { return CommonUtils.toInt(config.get("additionTimeCount")); }

    public int getBonusPathLineLimit() {
        int limit = 8;

        for (MinigameBooster b : boosters) {
            // The smallest bonusPathLineBooster value wins, capped at 8.
            limit = b.getType().equals("bonusPathLineBooster") ? (int) Math.min(limit, b.getValue()) : limit;
        }

        return limit;
    }

    public float getMultiScoreFactor() {
        float factor = 1.0f;

        for (MinigameBooster b : boosters) {
            // The largest multiScoreBooster value wins, never below 1.
            factor = b.getType().equals("multiScoreBooster") ? Math.max(factor, b.getValue()) : factor;
        }

        return factor;
    }

    public float getFreeStepBonus() {
        float bonus = 0;
        for (MinigameBooster b : boosters) {
            // Unlike the other booster kinds, freeStepBooster values add up.
            bonus = b.getType().equals("freeStepBooster") ? bonus + b.getValue() : bonus;
        }
        return bonus;
    }
}
