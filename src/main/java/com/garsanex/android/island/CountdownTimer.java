/*
 * Counts down whole seconds on a single-thread scheduled executor, calling Listener.onTick on each
 * step and Listener.onFinish once the count drops below zero. The constructor starts counting at
 * once only when ticksInMainThread is true; otherwise start() must be called. Ticks run on the
 * executor thread, while the final stop and onFinish run in a Runnable handed to runOnUiThread.
 * With UNLIMITED the counter is frozen, so onTick repeats until the timer is stopped.
 */
package com.garsanex.android.island;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.garsanex.android.common.CommonUtils;

import org.cocos2d.h.c;

public class CountdownTimer
{
    public interface Listener
    {
        void onTick ();
        void onFinish ();
    }

    private Listener listener;

    /**
     * Start value that tick never decrements.
     */
    public static int UNLIMITED = Integer.MIN_VALUE;

    /**
     * Volatile because tick writes it on the executor thread while getRemaining and toString read
     * it from other threads.
     */
    private volatile int remaining;
    private int initialDelay;
    private int period;
    private ScheduledThreadPoolExecutor executor;


    public CountdownTimer(int timeInSeconds, boolean ticksInMainThread, Listener listener)
    {
        // The first tick comes at once (initial delay 0), then one follows each second.
        configure(timeInSeconds, 0, 1, ticksInMainThread, listener);
    }

    private void configure(int timeInSeconds, int initialSec, int interval, boolean ticksInMainThread, Listener listener)
    {
        remaining = timeInSeconds;
        initialDelay = initialSec;
        period = interval;
        this.listener = listener;

        if (ticksInMainThread)
        {
            start();
        }
    }

    public void start()
    {
        executor = new ScheduledThreadPoolExecutor(1);
        executor.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                tick();
            }
        }, initialDelay, period, TimeUnit.SECONDS);
    }

    public void stop()
    {
        if (executor != null)
        {
            try
            {
                executor.shutdownNow();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                executor = null;
            }
        }
    }

    /**
     * Example: starting at 3, the ticks at 0s, 1s and 2s leave 2, 1 and 0 and call onTick. The
     * tick at 3s reaches -1, clamps to 0 and calls finish instead of onTick.
     */
    private void tick()
    {
        if (remaining != UNLIMITED)
        {
            remaining--;

            if (remaining < 0)
            {
                remaining = 0;

                finish();

                return;
            }
        }

        if (listener != null)
        {
            listener.onTick();
        }
    }

    public void finish()
    {
        stopAndNotify(true);
    }

    /**
     * With notify false the timer stops silently. In both cases the listener is dropped, so no
     * callback follows.
     */
    public void stopAndNotify(final boolean notify)
    {
        c.h().b().runOnUiThread(new Runnable()
        {
            public void run()
            {
                stop();

                executor = null;
                remaining = 0;

                if (notify && listener != null)
                {
                    listener.onFinish();
                }

                listener = null;
            }
        });
    }

    public long getRemaining()
    {
        return remaining;
    }

    @Override
    public String toString()
    {
        // Counts above one day (86400 seconds) use IslandUtils.formatClock; shorter ones use
        // CommonUtils.formatClockTime.
        String remainFmt = (remaining > 24 * 60 * 60) ?
                IslandUtils.formatClock(remaining, true) :
                CommonUtils.formatClockTime(remaining);

        return remainFmt;
    }
}
