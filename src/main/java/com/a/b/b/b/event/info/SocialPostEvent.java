/*
 * Records a post to a social network with the network name, the caller-supplied reason and the
 * construction time, written to JSON under the same three keys.
 */
package com.a.b.b.b.event.info;

import com.ixredor.sdk.model.types.LogEvent;
import com.ixredor.sdk.model.tracking.Event;
import com.ixredor.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialPostEvent extends Event {
    public SocialPostEvent(LogEvent logEvent, String postReason) {
        super("Social post", "sp");
        setAttribute("socialNetwork", logEvent.getNetworkName());
        setAttribute("postReason", postReason);
        // The timestamp is taken when the event is built, in DeviceUtils.currentTimeMillis units.
        setAttribute("timestamp", Long.valueOf(DeviceUtils.currentTimeMillis()));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("socialNetwork", getAttribute("socialNetwork"));
            json.put("postReason", getAttribute("postReason"));
            json.put("timestamp", getAttribute("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
