/*
 * Represents one occurrence of a custom event: when it started, optionally when it ended, how long
 * it ran, and its start and end parameters. The start time is taken at construction.
 * updateDuration adds elapsed spans, and for timed records endEvent stamps the end time, stores
 * the end parameters and adds the final span. toJSONString builds the record's JSON and aligns the
 * end parameter keys with the start keys for timed records. paramsToJson writes each params object
 * as sections of numbers, strings and dates.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEventRecord implements Serializable {

    /**
     * Both times come from DeviceUtils.getCurrentUnixTime. endTime stays 0 until a timed record is
     * ended, and a 0 is left out of the JSON.
     */
    private long startTime;
    private long endTime;

    /**
     * Accumulated across updateDuration and endEvent calls, with each long difference narrowed to
     * int.
     */
    private int duration;
    /**
     * Set only through setId; within this class it is read only by getId and toString.
     */
    private int id;

    private CustomEventParams endParams;
    private CustomEventParams startParams;


    private boolean timed;

    public CustomEventRecord(final CustomEventParams startParams, final boolean isTimedEvent) {
        this.startParams = startParams;
        this.startTime = DeviceUtils.getCurrentUnixTime();
        this.timed = isTimedEvent;
    }

    public final boolean isTimed() {
        return timed;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final long getEndTime() {
        return endTime;
    }

    /**
     * The span start is clamped to this record's own start, so a record begun mid-interval counts
     * only its own part: with startTime 100, a window from 50 to 160 adds 60. The timed flag is
     * not checked here.
     */
    public final void updateDuration(long startTime, final long currTime) {
        if (startTime < this.startTime) {
            startTime = this.startTime;
        }
        duration += (int) (currTime - startTime);

    }

    /**
     * Untimed records are left unchanged. The final span runs from the later of this record's
     * start and the client's start time: with a record start of 100, a client start of 150 and a
     * current time of 200, it adds 50.
     */
    public final void endEvent(final CustomEventParams endParams) {
        if (timed) {
            endTime = DeviceUtils.getCurrentUnixTime();

            this.endParams = endParams;

            long appStartTime = SDKClient.getInstance().getStartTime();

            if (startTime < appStartTime) {
                duration += (int) (DeviceUtils.getCurrentUnixTime() - appStartTime);
            } else {
                duration += (int) (DeviceUtils.getCurrentUnixTime() - startTime);
            }

        }
    }

    public final JSONObject toJSONString() {
        JSONObject result = new JSONObject();

        try {
            result.put("t1", startTime);
            // t2 and d are left out while they are 0, so an unended or zero-length record carries
            // only t1.
            if (endTime != 0) {
                result.put("t2", endTime);
            }
            if (duration != 0) {
                result.put("d", duration);
            }

            JSONObject params = new JSONObject();
            // Parameters are written only when start parameters exist and hold at least one value;
            // end parameters on their own are never output.
            if (startParams != null && startParams.getParamsCount() > 0) {
                JSONObject startTimeData = new JSONObject();
                startTimeData = paramsToJson(startParams);
                params.put("t1", startTimeData);

                // For timed records the end params are created if absent and reshaped in place to
                // the start keys. Missing keys get 0, an empty string or 0L, and keys not in the
                // start params are removed. With start keys a and b and end keys b and c, the end
                // params end up with a set to its default, b kept and c dropped.
                if (timed) {
                    // End params must carry exactly the keys of the start params
                    if (endParams == null) {
                        endParams = new CustomEventParams();
                    }
                    for (final String key : startParams.getNumberParams().keySet()) {
                        if (!endParams.getNumberParams().containsKey(key)) {
                            endParams.getNumberParams().put(key, 0);
                        }
                    }

                    for (String key : startParams.getStringParams().keySet()) {
                        if (!endParams.getStringParams().containsKey(key)) {
                            endParams.getStringParams().put(key, "");
                        }
                    }

                    for (String key : startParams.getDateParams().keySet()) {
                        if (!endParams.getDateParams().containsKey(key)) {
                            endParams.getDateParams().put(key, 0L);
                        }
                    }

                    // Removing through keySet removes the entries from the backing maps, so the
                    // stored end params object itself changes.
                    endParams.getNumberParams().keySet().retainAll(startParams.getNumberParams().keySet());
                    endParams.getStringParams().keySet().retainAll(startParams.getStringParams().keySet());
                    endParams.getDateParams().keySet().retainAll(startParams.getDateParams().keySet());
                }


                // Untimed records have no end params here, because only endEvent sets them and it
                // does so only for timed records.
                if ((endParams != null && endParams.getParamsCount() > 0)) {
                    params.put("t2", paramsToJson(endParams));
                }

                if (params.length() > 0) {
                    result.put("p", params);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds up to three sections, double, string and date, each added only when its map is
     * non-empty, so an empty params object yields an empty JSON object. Every number goes under
     * double whatever its Java type.
     */
    private static JSONObject paramsToJson(final CustomEventParams params) {
        JSONObject timeData = new JSONObject();

        HashMap<String, Number> numberParams = params.getNumberParams();
        if (numberParams.size() > 0) {
            JSONObject numberData = new JSONObject();
            try {
                for (final Map.Entry<String, Number> entry : numberParams.entrySet()) {
                    numberData.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                timeData.put("double", numberData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> stringParams = params.getStringParams();
        if (stringParams.size() > 0) {
            JSONObject stringData = new JSONObject();
            try {
                for (final Map.Entry<String, String> entry : stringParams.entrySet()) {
                    stringData.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                timeData.put("string", stringData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Long> dateParams = params.getDateParams();
        if (dateParams.size() > 0) {
            JSONObject dateData = new JSONObject();
            try {
                for (final Map.Entry<String, Long> entry : dateParams.entrySet()) {
                    dateData.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                timeData.put("date", dateData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return timeData;
    }

    @Override
    public final String toString() {
        String result = "";
        result += "Record Id: " + id + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + timed;
        return result;
    }
}
