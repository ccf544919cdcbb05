/*
 * Refill countdown for one item, where the item id both supplies the period in seconds (read from
 * the user profile) and names the profile field that receives the result. A one-thread scheduled
 * executor fires when the deadline arrives, and a listener on the event bus re-checks the deadline
 * on every time-changed event. The deadline is an absolute millisecond time, where zero means
 * stopped, and toMap and fromMap save and restore it. On expiry the timer stops and stores the
 * elapsed period count, cast to int, in the item's profile field.
 */
package com.garsanex.android.island.player;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ItemRefillTimer {

    private ScheduledThreadPoolExecutor executor;
    private long nextRefillTime;
    private boolean running;
    private int restorePeriod;
    private String itemId;
    private EventListener timeListener;

    public ItemRefillTimer(String id) {

        this.itemId = id;
        // The period is read once here, so later changes to the profile value do not affect this
        // timer.
        this.restorePeriod = ServiceLocator.getUserProfile().getIntValue(itemId);

        // Subscribing in the constructor makes the time-change check live before fromMap or start.
        this.timeListener = new EventListener("NotifyTimeChanged") {
            @Override
            public void onEvent(Object eventType, Object data) {
                Log.v("EnergyTimer", "NOTIFY_TIME_CHANGED");
                ItemRefillTimer.this.onTimeChanged();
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
     * Ignores null data and a zero (stopped) deadline; otherwise it either refills the periods
     * already elapsed or schedules the time remaining.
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
                // Positive here, since zero elapsed periods means the deadline is still ahead.
                long delay = this.nextRefillTime - System.currentTimeMillis();
                scheduleRefill(delay);
            }
        }
    }

    private void onTimeChanged() {
        long periods = getElapsedPeriods();
        // A clock change refills only while a refill is pending.
        if (this.running && periods > 0L) {
            refillNow(periods);
        }
    }

    private long getElapsedPeriods() {
        long elapsed = System.currentTimeMillis() - this.nextRefillTime;
        long result;
        if (elapsed >= 0L) {
            // One period for reaching the deadline plus one per whole period past it: with a
            // 60-second period, 130 seconds late gives 130000/60000 + 1 = 3.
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
                // A scheduled firing always reports one period.
                ItemRefillTimer.this.refillNow(1L);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        this.running = true;
    }

    public void start() {
        if (!this.running) {
            // No-op while running, so the first deadline stands.
            this.nextRefillTime = System.currentTimeMillis() + (long)(this.restorePeriod * 1000);
            scheduleRefill((long)(this.restorePeriod * 1000));
        }
    }

    public long getSecondsLeft() {
        long secondsLeft = 0L;
        if (this.running) {
            // Whole seconds left; a passed deadline shows 0.
            secondsLeft = (this.nextRefillTime - System.currentTimeMillis()) / 1000L;
            if (secondsLeft < 0L) {
                secondsLeft = 0L;
            }
        }
        return secondsLeft;
    }

    /**
     * Safe to call when already stopped: it still zeroes the deadline and clears the running flag.
     */
    public void stop() {
        if (this.running) {
            if (this.executor != null) {
                // Cancels the pending task; scheduleRefill later creates a fresh executor.
                try {
                    this.executor.shutdownNow();
                } catch (Exception e) {
                    // ignore
                }
            }
            this.executor = null;
        }
        this.nextRefillTime = 0L;
        this.running = false;
    }

    private void refillNow(long elapsedPeriods) {
        stop();
        // Stopping has already cleared the deadline. The period count is narrowed to int before it
        // is written to the item's field.
        ServiceLocator.getUserProfile().setIntField(itemId, (int) elapsedPeriods);
    }

}
