/*
 * Keeps a game clock in seconds that runs from a saved base at a speed multiplier, and counts
 * backward jumps of the system clock. The clock equals timeBaseValue plus the wall time elapsed
 * since timeBaseSource, times timeSpeedMult. syncTime folds the elapsed time into the base and
 * moves the source to now, which is what lets the next sync measure a backward jump. load and save
 * persist this state as a nested "time" map, and a shared instance is created when the class
 * loads.
 */
package com.garsanex.android.common;

import java.util.HashMap;

public class GameTimer
{
    private static GameTimer instance = new GameTimer();

    double timeBaseSource;
    double timeBaseValue;
    int cheatsCount;
    float timeSpeedMult;
    double timeCheat;

    public static GameTimer getInstance() {
        return instance;
    }

    public GameTimer()
    {
        resetTime();
        syncTime();
    }

    public static double getCurrentTime()
    {
        return instance.getGameTime();
    }

    public double getGameTime()
    {
        // Example: source 1000, base value 5000, multiplier 2 and a current time of 1010 give
        // 5020.
        return (System.currentTimeMillis() * 0.001 - timeBaseSource) * timeSpeedMult + timeBaseValue;
    }

    public void setCheatsCount(int count)
    {
        cheatsCount = count;
    }

    public int getCheatsCount()
    {
        return cheatsCount;
    }

    public double getTimeCheat()
    {
        return timeCheat;
    }

    // Detects the system clock having been moved back since the last sync
    private void detectCheat()
    {
        // A positive delta means the wall clock now reads earlier than at the last sync; only
        // jumps over 10 seconds count, and each adds its size to timeCheat.
        double delta = timeBaseSource - System.currentTimeMillis() * 0.001;
        if (delta > 10.0) {
            cheatsCount++;
            timeCheat += delta;
            EventBus.getInstance().notifyListeners("NotificationTimecheatDetected", null, null);
        }
    }

    public void resetCheats()
    {
        cheatsCount = 0;
        timeCheat = 0;
    }

    public void syncTime()
    {
        // The game time must be captured before the source moves, or the elapsed time would be
        // lost; detectCheat must also run first, since it compares against the old source.
        timeBaseValue = getGameTime();
        detectCheat();
        timeBaseSource = System.currentTimeMillis() * 0.001;
    }

    public void resetTime()
    {
        timeBaseSource = System.currentTimeMillis() * 0.001;
        timeBaseValue = System.currentTimeMillis() * 0.001;
        timeSpeedMult = 1.0f;
        timeCheat = 0;
        cheatsCount = 0;
    }

    public void load(HashMap<String, Object> state)
    {
        Object timeObj = state.get("time");

        if (timeObj != null)
        {
            // The multiplier is accepted as Float or Double, and any other type keeps the current
            // value. The three double fields must be present as Doubles, or unboxing throws;
            // cheatsCount is optional.
            HashMap<String, Object> params = (HashMap<String, Object>) timeObj;
            Object multObj = params.get("timeSpeedMult");
            if (multObj != null)
            {
                if (multObj instanceof Float)
                {
                    timeSpeedMult = (Float)multObj;
                }
                else if (multObj instanceof Double)
                {
                    double d = (Double)multObj;
                    timeSpeedMult = (float)d;
                }
            }
            timeBaseSource = (Double)params.get("timeBaseSource");
            timeBaseValue = (Double)params.get("timeBaseValue");
            timeCheat = (Double)params.get("timeCheat");
            if (params.containsKey("cheatsCount")) {
                cheatsCount = (Integer) params.get("cheatsCount");
            }
            // Syncing right after loading adds the time passed since the save and detects a
            // backward jump since then.
            syncTime();
        } else {
            timeBaseSource = 0;
        }
        // A missing map or a zero base resets everything, including the cheat counters.
        if ( timeBaseSource == 0 || timeBaseValue == 0)
        {
            resetTime();
        }
    }

    public void save(HashMap<String, Object> state)
    {
        // Syncing first makes the saved base include all time up to now.
        syncTime();
        HashMap<String, Object> single = new HashMap<String, Object>();

        single.put("timeSpeedMult", timeSpeedMult);
        single.put("timeBaseSource", timeBaseSource);
        single.put("timeBaseValue", timeBaseValue);
        single.put("timeCheat", timeCheat);
        single.put("cheatsCount", cheatsCount);
        state.put("time", single);
    }

    public static long getServerTimeSeconds()
    {
        // Wall-clock seconds, unaffected by the game clock's base or multiplier.
        return (long)(System.currentTimeMillis() * 0.001);
    }
}
