/*
 * Refill countdown with a fixed ten-minute period (600000 ms), run on a one-thread scheduled
 * executor and re-checked on every time-changed event from the event bus. The deadline is an
 * absolute millisecond time, where zero means stopped, and toMap and fromMap save and restore it.
 * On expiry the timer stops and passes the count of elapsed periods to the profile's setCreatedAt.
 */
package com.garsanex.android.island.player;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FixedEnergyTimer {

    private ScheduledThreadPoolExecutor executor;
    private long nextRefillTime;
    private boolean running;
    private EventListener timeListener;

    public FixedEnergyTimer() {
        this.timeListener = new EventListener("NotifyTimeChanged") {
            @Override
            public void onEvent(Object eventType, Object data) {
                Log.v("EnergyTimer", "NOTIFY_TIME_CHANGED");
                FixedEnergyTimer.this.onTimeChanged();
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
     * Null data changes nothing and a zero deadline starts nothing. A passed deadline refills at
     * once; otherwise the remaining time is scheduled.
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
                // Positive here, since zero elapsed periods means the deadline lies ahead.
                long delay = this.nextRefillTime - System.currentTimeMillis();
                scheduleRefill(delay);
            }
        }
    }

    private void onTimeChanged() {
        long periods = getElapsedPeriods();
        // Clock changes are ignored unless a refill is pending.
        if (this.running && periods > 0L) {
            refillNow(periods);
        }
    }

    private long getElapsedPeriods() {
        long elapsed = System.currentTimeMillis() - this.nextRefillTime;
        long result;
        if (elapsed >= 0L) {
            // One period for reaching the deadline plus one per full ten minutes past it: 25
            // minutes late gives 1500000/600000 + 1 = 3.
            result = Math.max((elapsed / 600000L) + 1L, 0L);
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
                // A timely firing always reports a single period.
                FixedEnergyTimer.this.refillNow(1L);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        this.running = true;
    }

    public void start() {
        if (!this.running) {
            // Ignored while running, so calling it twice keeps the first deadline.
            this.nextRefillTime = System.currentTimeMillis() + 600000L;
            scheduleRefill(600000L);
        }
    }

    public long getSecondsLeft() {
        long secondsLeft = 0L;
        if (this.running) {
            // Whole seconds only, and never negative.
            secondsLeft = (this.nextRefillTime - System.currentTimeMillis()) / 1000L;
            if (secondsLeft < 0L) {
                secondsLeft = 0L;
            }
        }
        return secondsLeft;
    }

    public void stop() {
        if (this.running) {
            if (this.executor != null) {
                try {
                    // Cancels the queued refill; a later scheduleRefill builds a new executor.
                    this.executor.shutdownNow();
                } catch (Exception e) {
                    // ignore
                }
            }
            this.executor = null;
        }
        // Zero is the stopped marker that fromMap checks for.
        this.nextRefillTime = 0L;
        this.running = false;
    }

    private void refillNow(long elapsedPeriods) {
        // Stops before updating the profile, so the deadline is already cleared.
        stop();
        ServiceLocator.getUserProfile().setCreatedAt(elapsedPeriods);
    }

}
