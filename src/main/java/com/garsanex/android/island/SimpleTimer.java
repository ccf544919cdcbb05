/*
 * Counts a value in seconds down on a one-thread scheduled executor and reports each tick to a
 * listener. Every tick lowers mTimer by one unless it holds INFINITY, then calls the listener's
 * onTimerUpdate. Once the count would drop below zero, it is pinned at 0 and remove() posts a
 * UI-thread task that stops the executor, calls onCancel and drops the listener. Ticks start only
 * after resume(), called directly or through autoStart, and stop() pauses without notifying.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Timer that ticks on a background executor and notifies a listener.
 */
public class SimpleTimer {
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Remaining seconds; volatile because the executor thread writes it while getTimer and
     * toString read it from other threads.
     */
    private volatile int mTimer;
    private int mInitialDelay;
    private int mPeriod;
    private TimerUpdateListener mListener;

    // Value that indicates that timer isn't used and needs to stay untouched
    public static int INFINITY = Integer.MIN_VALUE;

    /**
     * Ticks once a second with no initial delay.
     */
    public SimpleTimer(int timerInSec, boolean autoStart, TimerUpdateListener listener) {
        setupTimer(timerInSec, 0, 1, autoStart, listener);
    }

    public SimpleTimer(int timerInSec, int initialDelay, int period, boolean autoStart, TimerUpdateListener listener) {
        setupTimer(timerInSec, initialDelay, period, autoStart, listener);
    }

    public static interface TimerUpdateListener {
        public void onTimerUpdate();
        public void onCancel();
    }

    private void setupTimer(int timerInSec, int initialDelay, int period, boolean autoStart, TimerUpdateListener listener) {
        mTimer = timerInSec;
        mInitialDelay = initialDelay;
        mPeriod = period;
        mListener = listener;
        if (autoStart) resume();
    }

    /**
     * Builds a fresh executor on each call, so counting resumes from the current mTimer after
     * stop(); delay and period are in seconds.
     */
    public void resume() {
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                onTimerUpdate();
            }
        }, mInitialDelay, mPeriod, TimeUnit.SECONDS);
    }

    public void stop() {
        if (mExecutor != null) {
            try {
                mExecutor.shutdownNow();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mExecutor = null;
            }
        }
    }

    private void onTimerUpdate() {
        if (mTimer != INFINITY) {
            mTimer--;

            // With a start of 2, the first two ticks give 1 and 0, and each is reported to the
            // listener; the third tick gives -1, which is clamped to 0 and ends the timer without
            // calling onTimerUpdate.
            if (mTimer < 0) {
                mTimer = 0;
                remove();
                return;
            }
        }

        if (mListener != null) mListener.onTimerUpdate();
    }

    public void remove() {
        remove(true);
    }

    public void remove(final boolean callListener) {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stop();

                mExecutor = null;
                mTimer = 0;

                if (callListener && mListener != null) mListener.onCancel();
                mListener = null;
            }
        });
    }

    public long getTimer() {
        return mTimer;
    }

    @Override
    public String toString() {
        // Counts over one day (86,400 seconds) use the other formatter.
        if (mTimer > 24 * 60 * 60)
            return Helpers.timeStr(mTimer, true);
        return AndroidHelpers.timeStr(mTimer);
    }
}
