/*
 * Keeps a game clock that runs at _speedMult times wall time from an anchor pair: _baseValue is
 * the clock reading at wall-clock second _baseSource. syncSource folds the elapsed time into
 * _baseValue and moves the anchor to now. On the way it checks whether the wall clock went back by
 * more than sTcDetectionBarrier seconds; if so it counts a cheat, adds up the jump and posts a
 * notification. State round-trips through a "time" sub-map in saveToDictionary and
 * loadFromDictionary, and timeStatic reads the shared static instance.
 */
package com.garsanex.android.common;

import java.util.HashMap;

public class TimeSource {
    private static TimeSource instance = new TimeSource();

    public static TimeSource instance() {
        return instance;
    }

    public TimeSource() {
        reset();
        syncSource();
    }

    public static double timeStatic() {
        return instance.time();
    }

    public double time() {
        // E.g. base value 1000, anchored 4 s ago, multiplier 2 gives 1008.
        double sinceLastSyncSource = System.currentTimeMillis() * 0.001 - _baseSource;
        return _baseValue + sinceLastSyncSource * _speedMult;
    }

    public void setCheatsCount(int val) {
        _cheatsCount = val;
    }

    public int timeCheatsCount() {
        return _cheatsCount;
    }

    public double timeCheat() {
        return _timeCheat;
    }

    private void checkForCheat() {
        // Positive only when the stored anchor lies ahead of now; e.g. anchor 5000 and now 4980
        // give 20, which exceeds 10, so 20 is added to _timeCheat.
        double timeActualDiffValue = _baseSource - (System.currentTimeMillis() * 0.001);
        if (timeActualDiffValue > sTcDetectionBarrier) {
            _cheatsCount++;
            _timeCheat = _timeCheat + timeActualDiffValue;
            NotificationCenter.defaultCenter().postNotification(NOTIFICATION_TIMECHEAT_DETECTED, null, null);
        }
    }

    public void resetTimecheat() {
        _cheatsCount = 0;
        _timeCheat = 0;
    }

    /**
     * Order matters: time() must read the old anchor and checkForCheat must compare it before
     * _baseSource moves to now, or elapsed time and the check are lost.
     */
    public void syncSource() {
        _baseValue = time();
        checkForCheat();
        _baseSource = System.currentTimeMillis() * 0.001;
    }

    public void reset() {
        _baseSource = System.currentTimeMillis() * 0.001;
        _baseValue = System.currentTimeMillis() * 0.001;
        _speedMult = 1.0f;
        _timeCheat = 0;
        _cheatsCount = 0;
    }

    /**
     * When "time" is present, timeBaseSource, timeBaseValue and timeCheat must be stored as
     * Double, because they are cast and unboxed without a check.
     */
    public void loadFromDictionary(HashMap<String, Object> root) {
        Object timeObj = root.get("time");
        if (timeObj != null) {
            HashMap<String, Object> timeDict = (HashMap<String, Object>) timeObj;
            Object tm = timeDict.get("timeSpeedMult");
            if (tm != null) {
                if (tm instanceof Float)
                    _speedMult = (Float) tm;
                else if (tm instanceof Double) {
                    _speedMult = ((Double) tm).floatValue();
                }
            }
            _baseSource = (Double) timeDict.get("timeBaseSource");
            _baseValue = (Double) timeDict.get("timeBaseValue");
            _timeCheat = (Double) timeDict.get("timeCheat");
            if (timeDict.containsKey("cheatsCount")) {
                _cheatsCount = (Integer) timeDict.get("cheatsCount");
            }
            // Applies the cheat check to the gap since the state was saved, then re-anchors to
            // now.
            syncSource();
        }
        else {
            _baseSource = 0;
        }

        // No saved "time" entry or a zero anchor or value restarts the clock at wall time and
        // clears the cheat counters.
        if (_baseSource == 0 || _baseValue == 0) {
            reset();
        }
    }

    public void saveToDictionary(HashMap<String, Object> root) {
        // Syncing first means the saved base value and anchor describe the clock as of this call.
        syncSource();
        HashMap<String, Object> timeDict = new HashMap<String, Object>();
        timeDict.put("timeSpeedMult", _speedMult);
        timeDict.put("timeBaseSource", _baseSource);
        timeDict.put("timeBaseValue", _baseValue);
        timeDict.put("timeCheat", _timeCheat);
        timeDict.put("cheatsCount", _cheatsCount);
        root.put("time", timeDict);
    }

    public void setSpeedMult(float tm) {
        _speedMult = tm;
    }

    public double getBaseValue() {
        return _baseValue;
    }

    public void setBaseValue(double _baseValue) {
        this._baseValue = _baseValue;
    }

    /**
     * Whole wall-clock seconds, unaffected by the multiplier or the anchors.
     */
    public static long getCurrentTime() {
        return (long)(System.currentTimeMillis() * 0.001);
    }

    float _speedMult;
    double _baseSource;
    double _baseValue;
    double _timeCheat;
    int _cheatsCount;
    public static final String NOTIFICATION_TIMECHEAT_DETECTED = "NotificationTimecheatDetected";
    private static final double sTcDetectionBarrier = 10.0;
    boolean _isEnabledBreakpoints;
}
