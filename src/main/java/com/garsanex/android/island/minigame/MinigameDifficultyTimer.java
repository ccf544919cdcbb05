/*
 * Keeps a timer that lowers the minigame difficulty by one step each time a three-hour period
 * passes. start stores the next reset time and schedules a single task, load restores that time
 * and either applies any periods already overdue or reschedules for the rest, and a
 * "NotifyTimeChanged" notification rechecks it. Each reset calls stop, which clears the time and
 * the executor, so nothing more happens until start runs again.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MinigameDifficultyTimer {
    /**
     * The period in seconds: 60 * 60 * 3 = 10800, which is three hours. Callers multiply it by
     * 1000L for milliseconds.
     */
    public static final int RESET_PERIOD = 60 * 60 * 3;

    /**
     * Wall-clock time in milliseconds of the next reset; 0 means none is pending.
     */
    private long mNextResetTime;
    private ScheduledThreadPoolExecutor mExecutor;
    private boolean mIsScheduled;
    private NotificationObserver mObserver =  new NotificationObserver("NotifyTimeChanged") {
        @Override
        public void onMessage(Object sender, Object data) {
            checkTimer();
        }
    };

    public MinigameDifficultyTimer() {
        NotificationCenter.defaultCenter().addObserver(mObserver);
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("mNextResetTime", mNextResetTime);

        return params;
    }

    public void load(HashMap<String, Object> params) {
        if (params != null) {
            mNextResetTime = ((Number) params.get("mNextResetTime")).longValue();
            // A saved 0 means no reset was pending, so nothing is scheduled.
            if (mNextResetTime == 0) return;

            int periods = getDiffsToReset();
            if (periods > 0) {
                resetDifficulties(periods);
            } else {
                // Schedules only the milliseconds left until the saved reset time.
                schedule(mNextResetTime - System.currentTimeMillis());
            }
        }
    }

    private void checkTimer() {
        if (mNextResetTime == 0) return;
        int periods = getDiffsToReset();
        if (periods > 0) {
            resetDifficulties(periods);
        }
    }

    private int getDiffsToReset() {
        long timeFromNextReset = System.currentTimeMillis() - mNextResetTime;
        if (timeFromNextReset < 0) return 0;
        // Counts the periods due, including the one that ended at mNextResetTime. For example, 5
        // hours past it gives 18,000,000 / 10,800,000 + 1 = 2, and exactly at it gives 1.
        return Math.max((int)(timeFromNextReset / (RESET_PERIOD * 1000L) + 1), 0);
    }

    private void schedule(long period) {
        // A new single-thread executor is made on each call, and the task fires once.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.schedule(new Runnable() {
            public void run() {
                resetDifficulties(1);
            }
        }, period, TimeUnit.MILLISECONDS);

        mIsScheduled = true;
    }

    public void start() {
        // While a reset is pending, repeat calls leave the time alone, so the countdown is not
        // pushed back.
        if (!mIsScheduled) {
            mNextResetTime = System.currentTimeMillis() + RESET_PERIOD * 1000L;
            schedule(RESET_PERIOD * 1000L);
        }
    }

    public long timeTillReset() {
        if (!mIsScheduled) return 0;

        long time = mNextResetTime - System.currentTimeMillis();
        long timeSec = time / 1000;
        // Returns whole seconds left, and 0 once the time has passed or when nothing is scheduled.
        return (timeSec >= 0) ? timeSec : 0;
    }

    public void stop() {
        if (mIsScheduled) {
            if (mExecutor != null) {
                try {
                    mExecutor.shutdownNow();
                } catch (Exception e) {

                }
            }
            mExecutor = null;
        }

        // Clearing the time to 0 means no reset is pending until a new time is set.
        mNextResetTime = 0;
        mIsScheduled = false;
    }

    private void resetDifficulties(int value) {
        // Stops first, clearing the pending state, then lowers the difficulty by passing the
        // period count as a negative amount.
        stop();
        ServiceLocator.getMiniGameManager().addMinigameDifficulty(-value);
    }
}
