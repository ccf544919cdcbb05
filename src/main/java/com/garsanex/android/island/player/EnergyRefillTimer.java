/*
 * Counts down to the next energy refill with a one-thread scheduled executor. It also re-checks
 * the deadline whenever a time-changed event reaches the event bus. The deadline is an absolute
 * wall-clock time in milliseconds, with zero meaning stopped, so toMap and fromMap can save and
 * restore it. When the deadline passes, the timer stops itself and passes the number of elapsed
 * periods to the user profile, which leaves the timer stopped until start is called.
 */
package com.garsanex.android.island.player;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EnergyRefillTimer {

    private ScheduledThreadPoolExecutor executor;
    private long nextRefillTime;
    private boolean running;
    /**
     * Refill period in seconds, read from settings once when the object is built and multiplied by
     * 1000 wherever milliseconds are needed.
     */
    private final int restorePeriod = (Integer)ServiceLocator.getSettingsReader().getSetting("energyRestorePeriod");
    private EventListener timeListener;

    public EnergyRefillTimer() {
        // The listener is registered in the constructor, so it is already live before fromMap or
        // start runs.
        this.timeListener = new EventListener("NotifyTimeChanged") {
            @Override
            public void onEvent(Object eventType, Object data) {
                Log.v("EnergyTimer", "NOTIFY_TIME_CHANGED");
                EnergyRefillTimer.this.onTimeChanged();
            }
        };
        EventBus.getInstance().addListener(this.timeListener);
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("mNextRefillTime", this.nextRefillTime);
        return result;
    }

    /**
     * Null data leaves the timer untouched and a zero (stopped) deadline starts nothing. A stored
     * time that has already passed refills at once; otherwise the refill is scheduled for the time
     * that remains.
     */
    public void fromMap(HashMap<String, Object> data) {
        if (data != null) {
            this.nextRefillTime = ((Number)data.get("mNextRefillTime")).longValue();
            if (this.nextRefillTime == 0L) {
                return;
            }
            long periods = getElapsedPeriods();
            if (periods > 0L) {
                refillNow(periods);
            } else {
                // This delay is positive, because zero elapsed periods means the deadline is still
                // ahead.
                long delay = this.nextRefillTime - System.currentTimeMillis();
                scheduleRefill(delay);
            }
        }
    }

    private void onTimeChanged() {
        long periods = getElapsedPeriods();
        // The running check keeps a clock change from refilling a stopped timer.
        if (this.running && periods > 0L) {
            refillNow(periods);
        }
    }

    private long getElapsedPeriods() {
        long elapsed = System.currentTimeMillis() - this.nextRefillTime;
        long result;
        if (elapsed >= 0L) {
            // Reaching the deadline counts as one period, plus one more for each whole period past
            // it: with a 300-second period, 650 seconds late gives 650000/300000 + 1 = 3.
            result = Math.max((elapsed / (long)(this.restorePeriod * 1000)) + 1L, 0L);
        } else {
            result = 0L;
        }
        return result;
    }

    private void scheduleRefill(long delayMs) {
        this.executor = new ScheduledThreadPoolExecutor(1);
        this.executor.schedule(new Runnable() {
            @Override
            public void run() {
                // A firing on schedule always reports exactly one period.
                refillNow(1L);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        // running becomes true only once a task is queued, which enables getSecondsLeft and
        // onTimeChanged.
        this.running = true;
    }

    public void start() {
        if (!this.running) {
            // start does nothing while running, so repeated calls keep the existing deadline.
            this.nextRefillTime = System.currentTimeMillis() + (long)(this.restorePeriod * 1000);
            scheduleRefill((long)(this.restorePeriod * 1000));
        }
    }

    public long getSecondsLeft() {
        long secondsLeft = 0L;
        if (this.running) {
            // Integer division drops partial seconds; a passed deadline reads as 0.
            secondsLeft = (this.nextRefillTime - System.currentTimeMillis()) / 1000L;
            if (secondsLeft < 0L) {
                secondsLeft = 0L;
            }
        }
        return secondsLeft;
    }

    public void stop() {
        if (this.running) {
            // shutdownNow cancels the pending refill task. Dropping the executor means the next
            // scheduleRefill creates a fresh one.
            if (this.executor != null) {
                try {
                    this.executor.shutdownNow();
                } catch (Exception e) {
                    // ignore
                }
            }
            this.executor = null;
        }
        // A zero deadline is the stopped marker that toMap saves and fromMap skips.
        this.nextRefillTime = 0L;
        this.running = false;
    }

    private void refillNow(long elapsedPeriods) {
        // Stopping first clears the deadline and cancels the executor before the profile is
        // updated.
        stop();
        ServiceLocator.getUserProfile().markSeen(elapsedPeriods);
    }
}
