/*
 * Records one play session as start time, effective length and start and end reason codes. The
 * values are fixed at construction, and toJSON copies them into a JSON object.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameSessionMetric extends Metric {	

	public GameSessionMetric(long startTime, StartSessionEvent startEvent, EndSessionEvent endEvent) {
		// Ends the session now and counts no pause time.
		this(startTime, startEvent, DeviceUtils.getCurrentUnixTime(), endEvent, 0);
	}

    public GameSessionMetric(long startTime, StartSessionEvent startEvent, long endTime, EndSessionEvent endEvent, long pausesDuration) {
    	super("Game Session", "gs");
    	
    	addParameter("timestamp", startTime);
    	// Length excludes pauses: start 1000, end 1600 and pauses 100 give 500, all in the units
    	// of the times passed in. If pauses exceed the elapsed time, the length is negative.
    	addParameter("length", endTime - startTime - pausesDuration);
    	addParameter("startReason", startEvent.getReasonCode());
    	addParameter("endReason", endEvent.getReasonCode());
    }

    @Override
    public final JSONObject toJSON()  {
        JSONObject gameSessionObject = new JSONObject();
        try {
        	gameSessionObject.put("timestamp",         getParameter("timestamp"));
        	gameSessionObject.put("length",            getParameter("length"));
        	gameSessionObject.put("startReason",       getParameter("startReason"));
        	gameSessionObject.put("endReason",         getParameter("endReason"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gameSessionObject;
    }
}
