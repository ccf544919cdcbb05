/*
 * Runs one board mini-game round from a config entry in StaticInfo's minigames table: the board
 * size, cell names, step count, points and achievements all come from that map. A one-thread
 * executor fires every second and hands tick() to the OpenGL view, which counts mTime up to
 * gameDuration() and reports the remaining time to the delegate. Boosters passed in at
 * construction adjust path length, score factor and free steps. When steps run out,
 * checkNeedGameFinish schedules finishGame after a delay, or an alert offering to buy extra steps.
 * finishGame stops the timer, counts achievements and saves.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Pause state lives in mTimerStatus, where 1 means paused and 0 means running, and tick() reads
 * it. finishGame() nulls tickExecutor, and refreshGame() checks for that null before restarting
 * the timer.
 */
public class MiniGame {

    public int mStepDuration;
    public int mWidth;
    public int mHeight;

    public int mTime;
    public int mDifficulty;
    public int mScore;
    public int mStep;
    public int mUsedStep;
    public int bonusCount;
    public int mTimeDuration;
    public String mGameId;
    public HashMap<String, Object> mConfig;
    public MiniGameCell[][] mCells;
    public boolean mGameIsFinished;
    public boolean finishedFlag;
    public int extraSteps;
    public MiniGameDelegate mDelegate;
    public ScheduledThreadPoolExecutor tickExecutor;
    public ScheduledThreadPoolExecutor mAdditionalStepExecutor;
    public HashMap<String, Object> achievements;
    public HashMap<String, Object> mCurrentActiveBonus;

    public int mTimerStatus;
    private boolean mUsedFreeRefresh;

    public ArrayList<MiniGameCell> mPath = new ArrayList<MiniGameCell>();
    public ArrayList<MiniGameCell> mAdditionCells = new ArrayList<MiniGameCell>();
    public ArrayList<MiniGameCell> cellsC = new ArrayList<MiniGameCell>();

    public interface MiniGameDelegate {
        public void onStepChange(int moveCount);
        public void onTimerTick(int remainingTime);
    }

    public ArrayList<MiniGameBooster> boosters;


    /**
     * The id must name an entry in StaticInfo's minigames map, or the mConfig.get calls below
     * throw on a null map. The timer starts before the boosters and durations are set, but its
     * first tick comes a second later.
     */
    public MiniGame(String minigameId, ArrayList<String> boosterIds){
        this.mGameId = minigameId;
        mConfig = (HashMap<String, Object>)StaticInfo.instance().getMinigames().get(minigameId);
        mWidth = CommonUtils.toInt(mConfig.get("width"));
        mHeight = CommonUtils.toInt(mConfig.get("height"));
        startTimer();

        if(boosterIds == null) {
            boosters = new ArrayList<MiniGameBooster>();
        } else {
            // With a null id list the booster list is empty, so the three booster value methods
            // return their defaults of 8, 1.0 and 0.
            boosters = ServiceLocator.getMiniGameManager().prepareBoosters(boosterIds);
        }

        // With mTimeDuration left at 0, tick does nothing until something sets it.
        mTimeDuration = 0;
        mStepDuration = gameStep();
        mDifficulty = 1;
        mTimerStatus = 0;
    }

    /**
     * The executor thread only schedules the work. tick() itself runs wherever the OpenGL view's
     * post delivers it, so it does not race with code that runs there.
     */
    private void startTimer() {
        tickExecutor = new ScheduledThreadPoolExecutor(1);
        tickExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                });
            }
        },1000,1000,TimeUnit.MILLISECONDS);
    }

    /**
     * A new round after finishGame gets its timer back.
     */
    public void refreshGame() {
        // The free refresh counts as used even when the timer is still running and no restart
        // happens.
        mUsedFreeRefresh = true;
        if (tickExecutor == null) {
            startTimer();
        }
    }

    protected void tick(){
        // Once mTime reaches the duration, each later tick reports -1 to the delegate instead of
        // the time left.
        if (!mGameIsFinished && gameDuration()!=0 && mTimerStatus!=1)
        {
            // Example: with a duration of 60 and mTime 0, the first tick reports 60 and sets mTime
            // to 1. The tick after mTime reaches 60 reports -1.
            if (mTime < gameDuration()) {
                if (mDelegate != null) {
                    mDelegate.onTimerTick(gameDuration() - mTime);
                }
                ++mTime;
            } else {
                if (mDelegate != null) {
                    mDelegate.onTimerTick(-1);
                }
            }
        }
    }

    public void pauseGame() {
        mTimerStatus = 1;
    }

    public void resumeGame() {
        mTimerStatus = 0;
    }

    public void setDelegate(MiniGameDelegate delegate) {
        this.mDelegate = delegate;
    }

    public HashMap<String, Object> getConfig(){
        return mConfig;
    }

    /**
     * A new Random is made on each call. If the "cells" list is empty, nextInt(0) throws
     * IllegalArgumentException.
     */
    public String getRandomCellName(){
        ArrayList<String> cellList = (ArrayList<String>)mConfig.get("cells");
        return cellList.get(new Random().nextInt(cellList.size()));
    }

    public String prefix(){
        String retval = "";
        if (mConfig.containsKey("file_path_prefix")){
            retval = (String)mConfig.get("file_path_prefix");
        }
        return retval;
    }

    public int gameDuration() {
        return mTimeDuration;
    }

    public int gameStepDuration() {
        return mStepDuration;
    }

    /**
     * Does anything only once the bought extra steps are used up. A positive extraSteps makes the
     * call a no-op, so the round goes on.
     */
    public void checkNeedGameFinish(long delay) {
        if(extraSteps <= 0) {
            // This local shadows the field. The confirm listener therefore writes the field
            // through MiniGame.this.
            final int extraSteps = CommonUtils.toInt(mConfig.get("additionalStepCount"));
            final int price = CommonUtils.toInt(mConfig.get("additionStepPrice"));

            // needAdditionalStepAlert is false here, so in this class the round always just finishes
            // after the delay.
            if (!needAdditionalStepAlert() || extraSteps <= 0 || price <= 0) {
                mAdditionalStepExecutor = new ScheduledThreadPoolExecutor(1);
                mAdditionalStepExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                finishGame();
                            }
                        });
                    }
                }, delay, TimeUnit.MILLISECONDS);
                return;
            }

            final String title = Game.getStringById(R.string.warningTitleText);
            final String message = String.format(Game.getStringById(R.string.match3_additional_step_alert_text), extraSteps);
            final String buyText = String.format(Game.getStringById(R.string.buy_for_text), price);
            final String cancelText = Game.getStringById(R.string.cancelText);

            final AlertLayer.OnClickListener confirm = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    // Example: with additionalStepCount 5 and additionStepPrice 10, a player who
                    // can afford it gets extraSteps 5 and loses 10 of money2. The delegate is told
                    // of the new step count before the charge is applied.
                    if (ServiceLocator.getProfileState().canApplyMoney2(-price)) {
                        MiniGame.this.extraSteps = extraSteps;
                        if (mDelegate != null) {
                            mDelegate.onStepChange(MiniGame.this.extraSteps);
                        }

                        ServiceLocator.getProfileState().applyMoney2(-price);
                        LogManager.instance().logEvent("egi", "type", "action", "itemId", "minigame_additional_step", "minigameId", mGameId, "cost", price);
                    } else {
                        WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
                        finishGame();
                    }
                }
            };

            final AlertLayer.OnClickListener cancel = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    finishGame();
                }
            };


            mAdditionalStepExecutor = new ScheduledThreadPoolExecutor(1);
            mAdditionalStepExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            AlertLayer.showAlert(title, message, buyText, confirm, cancelText, cancel);
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);

        }
    }

    public boolean needAdditionalStepAlert() {
        return false;
    }

    public int scoreForAward() {
        return CommonUtils.toInt(mConfig.get("scoreForAward"));
    }

    /**
     * Shutting the executor down and nulling it stops further ticks. It also lets refreshGame()
     * start a fresh timer later.
     */
    public void finishGame() {
        if(tickExecutor != null) {
            tickExecutor.shutdown();
            tickExecutor = null;
        }

        // Achievements count only when a step-based round has no extra steps left, or a timed
        // round has reached its duration. finishGame does not set mGameIsFinished itself, so
        // repeated calls can count again.
        if ((extraSteps <= 0 && mStepDuration > 0) || (mTime >= mTimeDuration && mTimeDuration > 0)) {
            if (!mGameIsFinished) {
                AchievementsLogic.sharedLogic().addValue(1, "count_finish_minigame_" + mGameId);
                AchievementsLogic.sharedLogic().maxValue(mScore, "count_score_finish_minigame_" + mGameId);
                AchievementsLogic.sharedLogic().maxValue(mScore, "count_score_finish_minigame_" + mGameId + "_difficulty_" + getDifficultyName(mDifficulty));
            }
        }

        // Saves even when no achievement was counted.
        ServiceLocator.getGameService().saveGame();
    }

    /**
     * Example: difficulty 5 gives "medium", 7 gives "hard" and 9 gives "extra_hard". Anything up
     * to 3, including zero and negatives, stays "easy".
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

    public String cellBonus(){
        return (String) mConfig.get("cell_bonus");
    }

    /**
     * Scans the whole mWidth by mHeight grid indexed [x][y], so every slot of mCells must hold a
     * cell. The given cell is left out by identity, not by id.
     */
    public ArrayList<MiniGameCell> getAllCellWithSameType(MiniGameCell cell) {
        ArrayList<MiniGameCell> list = new ArrayList<MiniGameCell>();

        for(int i = 0; i < mWidth; ++i) {
            for(int j = 0; j < mHeight; ++j) {
                MiniGameCell c = mCells[i][j];
                if (c.mID.equals(cell.mID) && c != cell) {
                    list.add(c);
                }
            }
        }

        return list;
    }

    public HashMap<String, Object> achievements() {
        HashMap<String, Object> empty = new HashMap<String, Object>();
        // A fresh empty map is returned when the config has no achievements. Writing to that map
        // does not reach the config.
        return mConfig.containsKey("achievements") ? (HashMap<String, Object>)mConfig.get("achievements") : empty;
    }

    /**
     * The first refresh of a round is free; isUsedFreeRefresh tells when it has been taken.
     */
    public boolean isUsedFreeRefresh() {
        return mUsedFreeRefresh;
    }

    public boolean isFinished() {
        return finishedFlag;
    }

    public void markFinished() {
        finishedFlag = true;
    }

    public int refreshEnergy() {
        return CommonUtils.toInt(mConfig.get("energy_refresh"));
    }

    public static String getMinigameType(String minigameId) {
        HashMap<String, Object> minigameConfig = (HashMap<String, Object>)StaticInfo.instance().getMinigames().get(minigameId);
        // An unknown id or a config without "type" gives an empty string instead of throwing.
        return minigameConfig == null || !minigameConfig.containsKey("type") ? "" : (String)minigameConfig.get("type");
    }

    public static String faq(String minigameId) {
        HashMap<String, Object> minigameConfig = (HashMap<String, Object>)StaticInfo.instance().getMinigames().get(minigameId);
        return minigameConfig == null || !minigameConfig.containsKey("faq") ? "" : (String)minigameConfig.get("faq");
    }

    public int gameStep(){
        return CommonUtils.toInt(mConfig.get("step_count"));
    }

    public int commonPoint() { return CommonUtils.toInt(mConfig.get("common_point")); }

    public int additionalPoint() { return CommonUtils.toInt(mConfig.get("additional_point")); }

    public int additionalTimeCount() { return CommonUtils.toInt(mConfig.get("additionTimeCount")); }

    /**
     * The limit starts at 8 and only ever shrinks. Example: boosters with values 6 and 10 give 6,
     * so a value above 8 never raises it.
     */
    public int valueForPathCountBooster() {
        int limit = 8;

        for (MiniGameBooster b : boosters) {
            limit = b.getType().equals("bonusPathLineBooster") ? (int) Math.min(limit, b.getValue()) : limit;
        }

        return limit;
    }

    /**
     * Takes the largest multiScoreBooster value, and the result never drops below 1.0. Example:
     * values 1.5 and 2 give 2.
     */
    public float valueForMultiScoreBooster() {
        float factor = 1.0f;

        for (MiniGameBooster b : boosters) {
            factor = b.getType().equals("multiScoreBooster") ? Math.max(factor, b.getValue()) : factor;
        }

        return factor;
    }

    /**
     * Adds up all freeStepBooster values. Example: values 2 and 3 give 5, and no such booster
     * gives 0.
     */
    public float valueForFreeStepBooster() {
        float bonus = 0;
        for (MiniGameBooster b : boosters) {
            bonus = b.getType().equals("freeStepBooster") ? bonus + b.getValue() : bonus;
        }
        return bonus;
    }
}
