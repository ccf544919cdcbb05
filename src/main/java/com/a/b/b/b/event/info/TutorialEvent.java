/*
 * Records a tutorial step, taking the step number from the progress event and the current time at
 * construction, and writes both to JSON.
 */
package com.a.b.b.b.event.info;

import com.ixredor.sdk.model.types.ProgressEvent;
import com.ixredor.sdk.model.tracking.Event;
import com.ixredor.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialEvent extends Event {
    public TutorialEvent(ProgressEvent progressEvent) {
        super("Tutorial", "tu");
        // Only the step number is kept; the progress event itself is not stored.
        setAttribute("step", Integer.valueOf(progressEvent.getStep()));
        setAttribute("timestamp", Long.valueOf(DeviceUtils.currentTimeMillis()));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("step", getAttribute("step"));
            json.put("timestamp", getAttribute("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
