/*
 * Holds an event name and its end time and copies both to and from a map.
 */
package com.garsanex.android.island;

import java.util.HashMap;

public class TimedEventData {
    String name;
    int timeEnd;

    public TimedEventData()
    {

    }

    public void loadFromMap(HashMap<String, Object> map)
    {
        name = (String)(map.get("name"));
        // A missing "timeEnd" makes the unboxing throw NullPointerException, and a non-Integer
        // value throws ClassCastException.
        timeEnd = (Integer) map.get("timeEnd");
    }

    public HashMap<String, Object> toMap()
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", name);
        result.put("timeEnd", timeEnd);

        return result;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setTimeEnd(int timeEnd)
    {
        this.timeEnd = timeEnd;
    }

    public String getName()
    {
        return name;
    }

    public int getTimeEnd()
    {
        return timeEnd;
    }
}
