/*
 * Counts down to a reset deadline three hours (10800000 ms) away. Once the deadline passes, it
 * stops and passes the number of elapsed periods, negated, to applyResets. start schedules one
 * tick on a single-thread executor; loadState restores a saved deadline and either fires at once
 * for overdue periods or schedules the time that remains. A "NotifyTimeChanged" event checks the
 * deadline against the clock again. After firing the timer stays stopped until start is called
 * again.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResetTimer {
    private ScheduledThreadPoolExecutor executor;
    private long nextResetTime;
    private boolean running;

    private EventListener listener = new EventListener("NotifyTimeChanged") {
        @Override
        public void onEvent(Object sender, Object eventData) {
            onTimeChanged();
        }
    };

    public ResetTimer() {
        EventBus.getInstance().addListener(listener);
    }

    public HashMap<String, Object> saveState() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        // Only the deadline is saved, and a value of 0 means stopped; loadState then neither fires
        // nor schedules.
        state.put("mNextResetTime", nextResetTime);
        return state;
    }

    public void loadState(HashMap<String, Object> state) {
        if (state != null) {
            nextResetTime = ((Number) state.get("mNextResetTime")).longValue();
            int pending = getPendingResets();
            if (pending > 0) onTimerFired(pending);
            else if (nextResetTime != 0) scheduleTick(nextResetTime - System.currentTimeMillis());
        }
    }

    private void onTimeChanged() {
        int pending = getPendingResets();
        if (pending > 0) onTimerFired(pending);
    }

    // number of three-hour periods elapsed since the scheduled reset time
    private int getPendingResets() {
        final long timeDifference = System.currentTimeMillis() - nextResetTime;
        if (nextResetTime != 0 && timeDifference >= 0) {
            // Counts the overdue periods including the current one, e.g. 4 hours past the deadline
            // gives 14400000 / 10800000 + 1 = 2.
            return Math.max((int) (timeDifference / 10800000L + 1), 0);
        } else return 0;
    }

    private void scheduleTick(long delay) {
        // Each call creates a new single-thread executor, and the tick runs on that executor's
        // thread, not on the caller's.
        executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                onTimerFired(1);
            }
        }, delay, TimeUnit.MILLISECONDS);
        running = true;
    }

    public void start() {
        if (!running) {
            nextResetTime = System.currentTimeMillis() + 10800000L;
            scheduleTick(10800000L);
        }
    }

    public long getSecondsLeft() {
        long result = 0;
        if (running) {
            result = (nextResetTime - System.currentTimeMillis()) / 1000;
            if(result < 0)
                result = 0;
        }
        return result;
    }

    public void stop() {
        if (running) {
            if (executor != null) {
                try {
                    executor.shutdownNow();
                } catch (Exception e) {
                }
            }
            executor = null;
        }
        // Setting the deadline to zero makes getPendingResets return 0, so a later time change
        // cannot fire the timer again.
        nextResetTime = 0;
        running = false;
    }

    private void onTimerFired(int pending) {
        // The timer stops before reporting, so the cleared deadline keeps the same periods from
        // being reported twice.
        stop();
        ServiceLocator.getNetworkClient().applyResets(-pending);
    }
}
