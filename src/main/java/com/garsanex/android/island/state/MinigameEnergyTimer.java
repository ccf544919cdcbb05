/*
 * Runs the same countdown scheme as EnergyTimer with a fixed 600-second period, crediting minigame
 * energy to the profile state. The next refill is an absolute time in milliseconds, persisted by
 * save and load. A one-shot executor task, a time-changed notification, or a load past that time
 * triggers the refill. Refilling stops the timer and clears the time, so start must be called
 * again to begin another period.
 */
package com.garsanex.android.island.state;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MinigameEnergyTimer {
    public static final int REFILL_PERIOD = 600; //seconds
    private ScheduledThreadPoolExecutor mExecutor;
    private boolean mIsScheduled;
    private long mNextRefillTime;



    /**
     * Field initializers run before the constructor body, so this observer exists when the
     * constructor registers it; it logs under the "EnergyTimer" tag.
     */
    private NotificationObserver mObserver = new NotificationObserver("NotifyTimeChanged") {
        @Override
        public void onMessage(Object sender, Object arg) {
            Log.v("EnergyTimer", "NOTIFY_TIME_CHANGED");
            checkTimer();
        }
    };

    public MinigameEnergyTimer() {
        NotificationCenter.defaultCenter().addObserver(mObserver);
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("mNextRefillTime", mNextRefillTime);
        return data;
    }

    public void load(HashMap<String, Object> data) {
        if (data != null) {
            Number nextRefillTimeNum = (Number) data.get("mNextRefillTime");
            // Number accepts an Integer or Long value; zero means no countdown was running when
            // saved.
            mNextRefillTime = nextRefillTimeNum.longValue();
            if (mNextRefillTime == 0)
                return;
            long amount = getItemsToRestore();
            if (amount > 0)
                refillEnergy(amount);
            else {
                schedule(mNextRefillTime - System.currentTimeMillis());
            }
        }
    }

    private void checkTimer() {
        if (!mIsScheduled)
            return;
        long amount = getItemsToRestore();
        if (amount > 0)
            refillEnergy(amount);
    }

    /**
     * Counts the refill that was due plus each full period after it. For example, 601,000 ms late
     * gives 601,000 / 600,000 = 1, plus 1, so 2.
     */
    private long getItemsToRestore() {
        long dt = System.currentTimeMillis() - mNextRefillTime;
        if (dt < 0)
            return 0;

        return Math.max(dt / (REFILL_PERIOD * 1000) + 1, 0);
    }

    /**
     * A fresh executor is created on each call; the task calls refillEnergy(1) on that executor's
     * thread after dt milliseconds.
     */
    private void schedule(long dt) {
        mExecutor = new ScheduledThreadPoolExecutor(1);

        mExecutor.schedule(new Runnable() {
            public void run() {
                refillEnergy(1);
            }
        }, dt, TimeUnit.MILLISECONDS);

        mIsScheduled = true;
    }

    public void start() {
        if (!mIsScheduled) {
            mNextRefillTime = System.currentTimeMillis() + (REFILL_PERIOD * 1000);
            schedule(REFILL_PERIOD * 1000);
        }
    }

    public long timeTillRefill() {
        if (!mIsScheduled)
            return 0;
        long dt = (mNextRefillTime - System.currentTimeMillis()) / 1000;
        return dt >= 0 ? dt : 0;
    }

    /**
     * shutdownNow cancels a pending refill task, and any exception from it is ignored. The time
     * resets to 0, which save then stores as "not running".
     */
    public void stop() {
        if (mIsScheduled) {
            if (mExecutor != null)
                try { mExecutor.shutdownNow(); } catch (Exception e) { };
            mExecutor = null;
        }

        mNextRefillTime = 0;
        mIsScheduled = false;
    }

    private void refillEnergy(long amount) {
        stop();
        ServiceLocator.getProfileState().applyMinigameEnergy(amount);
    }

}
