/*
 * Value holder for one random event of an expedition: a name, a type (empty, stop or duration as
 * the constants give), a time, a value and an applied flag. dict and load carry these through a
 * map keyed name, type, time, value and apply. mWasNotifyAdd is neither saved nor loaded.
 */
package com.garsanex.android.island.expedition;

import com.garsanex.android.common.AndroidHelpers;

import java.util.HashMap;

public class ExpeditionRandomEvent {

    public static final String EVENT_TYPE_EMPTY = "empty";
    public static final String EVENT_TYPE_STOP = "stop";
    public static final String EVENT_TYPE_DURATION = "duration";

    private String mName;
    private String mType;

    private float mTime;
    private float mValue;

    /**
     * apply sets this flag and nothing here clears it; it is saved under "apply", so it survives a
     * save and reload.
     */
    private boolean mWasApply;
    /**
     * Public and not saved, so it starts false after construction or load.
     */
    public boolean mWasNotifyAdd;

    /**
     * The default event has type empty, zero time and zero value, and its name stays null.
     */
    public ExpeditionRandomEvent() {
        mType = EVENT_TYPE_EMPTY;
        mTime = 0;
        mValue = 0;

        mWasApply = false;
    }

    public ExpeditionRandomEvent(String name, String type, float time, float value) {

        mName = name;
        mType = type;
        mTime = time;
        mValue = value;

        mWasApply = false;
    }

    public String name() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String type() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public float time() {
        return mTime;
    }

    public void setTime(float time) {
        mTime = time;
    }

    public float value() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public HashMap<String, Object> dict()
    {
        HashMap<String, Object> res = new HashMap<String, Object>();

        res.put("name", name());
        res.put("type", type());
        res.put("time", time());
        res.put("value", value());
        res.put("apply", mWasApply);

        return res;
    }
    /**
     * Casts name and type directly, so those entries must hold strings or be absent; time, value
     * and apply go through AndroidHelpers conversion.
     */
    public void load(HashMap<String, Object> saved_data)
    {
        // Загружаем ивент из сохранённых данных
        mName = (String)saved_data.get( "name" );
        mType = (String)saved_data.get( "type" );
        mTime = AndroidHelpers.getFloatValue(saved_data.get("time"));
        mValue = AndroidHelpers.getFloatValue(saved_data.get("value"));

        mWasApply = AndroidHelpers.getBooleanValue(saved_data.get("apply"));
    }

    public void apply()
    {
        mWasApply = true;
    }

    public boolean isApply()
    {
        return mWasApply;
    }

}
