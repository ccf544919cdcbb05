/*
 * Records a finished game session: its start timestamp, a computed length, and numeric start and
 * end reason codes. All four attributes are written to JSON.
 */
package com.a.b.b.b.event.info;

import com.ixredor.sdk.model.types.SessionEndEvent;
import com.ixredor.sdk.model.types.SessionStartReason;
import com.ixredor.sdk.model.tracking.Event;
import com.ixredor.sdk.utils.DeviceUtils;
import com.ixredor.sdk.utils.log.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSessionEvent extends Event {
    public GameSessionEvent(long timestamp, SessionStartReason startReason, SessionEndEvent endReason) {
        super("Game Session", "gs");
        setAttribute("timestamp", Long.valueOf(timestamp));
        // Length is measured from the given start timestamp to the moment of construction, in the
        // same units as DeviceUtils.currentTimeMillis.
        setAttribute("length", Long.valueOf(DeviceUtils.currentTimeMillis() - timestamp));
        // The reason enums are stored as their integer codes, so toJson writes numbers rather than
        // names.
        setAttribute("startReason", Integer.valueOf(startReason.getCode()));
        setAttribute("endReason", Integer.valueOf(endReason.getCode()));
        // Reads the stored attribute back rather than computing it again, so the logged length
        // matches what toJson writes.
        DebugLog.debug("Game Session", "Length: " + getAttribute("length"));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", getAttribute("timestamp"));
            json.put("length", getAttribute("length"));
            json.put("startReason", getAttribute("startReason"));
            json.put("endReason", getAttribute("endReason"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
