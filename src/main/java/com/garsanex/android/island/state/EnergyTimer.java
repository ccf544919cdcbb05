/*
 * Counts down to the next energy refill, kept as an absolute wall-clock time in milliseconds, and
 * credits energy to the profile state when that time passes. A one-shot task on a single-thread
 * executor fires at that time. A time-changed notification, or a load after a restart, instead
 * works out how many periods have elapsed and credits that many at once. Every refill calls stop,
 * which clears the time and the scheduled flag, so the countdown runs again only after start is
 * called.
 */
package com.garsanex.android.island.state;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EnergyTimer {
    /**
     * Period in seconds, read from the global config when the timer is built; the stored value
     * must be an Integer.
     */
    private final int REFILL_PERIOD = (Integer) ServiceLocator.getGlobalConfig().get("energyRestorePeriod");
    private ScheduledThreadPoolExecutor mExecutor;
    private boolean mIsScheduled;
    private long mNextRefillTime;



    private NotificationObserver mObserver = new NotificationObserver("NotifyTimeChanged") {
        @Override
        public void onMessage(Object sender, Object arg) {
            Log.v("EnergyTimer", "NOTIFY_TIME_CHANGED");
            checkTimer();
        }
    };

    public EnergyTimer() {
        NotificationCenter.defaultCenter().addObserver(mObserver);
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("mNextRefillTime", mNextRefillTime);
        return data;
    }

    public void load(HashMap<String, Object> data) {
        if (data != null) {
            // Number accepts the value whether it was saved as Integer or Long; the key must be
            // present.
            Number nextRefillTimeNum = (Number) data.get("mNextRefillTime");
            mNextRefillTime = nextRefillTimeNum.longValue();
            // Zero is the value stop leaves, meaning no countdown was running.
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
     * Counts the refill that was due plus each full period after it. For example, with a
     * 600-second period and the due time passed by 1,250,000 ms: 1,250,000 / 600,000 = 2, plus 1,
     * gives 3.
     */
    private long getItemsToRestore() {
        long dt = System.currentTimeMillis() - mNextRefillTime;
        if (dt < 0)
            return 0;

        return Math.max(dt / (REFILL_PERIOD * 1000) + 1, 0);
    }

    /**
     * The task calls refillEnergy(1) on the executor's own thread after dt milliseconds. A new
     * executor is created on each call; stop shuts it down.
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

    /**
     * Whole seconds remaining, truncated and clamped at 0; also 0 when no countdown is running.
     */
    public long timeTillRefill() {
        if (!mIsScheduled)
            return 0;
        long dt = (mNextRefillTime - System.currentTimeMillis()) / 1000;
        return dt >= 0 ? dt : 0;
    }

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
        ServiceLocator.getProfileState().applyEnergy(amount);
    }

}
