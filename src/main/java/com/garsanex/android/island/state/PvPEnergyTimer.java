/*
 * Counts down to the next refill of one named PvP energy and, when it falls due, hands the number
 * of owed units to the profile state. start arms a one-shot single-thread executor for one refill
 * period. When it fires, or when a time-change notification or a load finds the deadline passed,
 * refillEnergy stops the timer and applies the energy, so start must be called again for the next
 * period. mIsScheduled and mNextRefillTime are shared by all of these paths, and mNextRefillTime
 * is the only value saved.
 */
package com.garsanex.android.island.state;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PvPEnergyTimer {

	/**
	 * Wall-clock deadline in milliseconds of the next refill; 0 means the timer is stopped.
	 */
	private long mNextRefillTime;
	private int mRefillPeriod;
	private String mPvPEnergy;
	private ScheduledThreadPoolExecutor mExecutor;
	private boolean mIsScheduled;
	private NotificationObserver mObserver;
	
	
	public PvPEnergyTimer(String energyName) {
		mPvPEnergy = energyName;
		// Refill period in seconds, fetched once here and multiplied by 1000 wherever it is used.
		mRefillPeriod = ServiceLocator.getProfileState().refillPvPEnergyPeriod(mPvPEnergy);
		mObserver = new NotificationObserver("NotifyTimeChanged") {
			@Override
			public void onMessage(Object sender, Object param) {
				Log.v("EnergyTimer", "NOTIFY_TIME_CHANGED");
				checkTimer();
			}
		};
		NotificationCenter.defaultCenter().addObserver(mObserver);
	}
	
	public HashMap<String, Object> save() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("mNextRefillTime", Long.valueOf(mNextRefillTime));
		return data;
	}
	
	public void load(HashMap<String, Object> data) {
		if (data != null) {
			mNextRefillTime = ((Number)data.get("mNextRefillTime")).longValue();
			// A saved 0 means the timer was stopped when saved, so nothing is scheduled.
			if (mNextRefillTime == 0)
				return;
			long energy = getItemsToRestore();
			if (energy > 0) {
				refillEnergy(energy);
			}
			else {
				// The deadline is not reached yet, so the executor is armed for only the remaining
				// milliseconds.
				schedule(mNextRefillTime - System.currentTimeMillis());
			}
		}
	}
	
	private void checkTimer() {
		if (!mIsScheduled)
			return;
		long energy = getItemsToRestore();
		if (energy > 0) {
			refillEnergy(energy);
		}
	}

	private long getItemsToRestore() {
		long dif = System.currentTimeMillis() - mNextRefillTime;
		if (dif < 0)
			return 0;
		// Counts the refill due at the deadline plus one per full period after it; e.g. a 10 s
		// period and 25000 ms past the deadline gives 25000 / 10000 + 1 = 3.
		long lvlDif = dif / (mRefillPeriod * 1000) + 1;
		return Math.max(lvlDif, 0);
	}
	
	private void schedule(long time) {
		mExecutor = new ScheduledThreadPoolExecutor(1);
		mExecutor.schedule(new Runnable() {
			public void run() {
				refillEnergy(1);
			}
		}, time, TimeUnit.MILLISECONDS);
		mIsScheduled = true;
	}
	
	public void start() {
		if (!mIsScheduled) {
			mNextRefillTime = System.currentTimeMillis() + mRefillPeriod * 1000;
			schedule(mRefillPeriod * 1000);
		}
	}
	
	public long timeTillRefill() {
		if (!mIsScheduled)
			return 0;
		
		// Whole seconds, truncated, and clamped to 0 once the deadline has passed.
		long tillRefill = ((mNextRefillTime - System.currentTimeMillis()) / 1000);
		return (tillRefill >= 0) ? tillRefill : 0;
	}
	
	public void stop() {
        if (mIsScheduled && mExecutor != null) {
            try {
            	mExecutor.shutdownNow();            	
            } catch (Exception e) {

            }
            mExecutor = null;
        }
        mNextRefillTime = 0;
        mIsScheduled = false;
	}


	private void refillEnergy(long level) {
		// Stopping first clears the deadline and the executor, so the timer is idle before the
		// profile receives the energy.
		stop();
		ServiceLocator.getProfileState().applyPvPEnergy(mPvPEnergy, (int)level);
	}

}
