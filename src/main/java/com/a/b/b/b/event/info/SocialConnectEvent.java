/*
 * Records a connection to a social network, keeping the network name from the log event and the
 * current time at construction, and writes both to JSON.
 */
package com.a.b.b.b.event.info;

import com.ixredor.sdk.model.types.LogEvent;
import com.ixredor.sdk.model.tracking.Event;
import com.ixredor.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialConnectEvent extends Event {
    public SocialConnectEvent(LogEvent logEvent) {
        super("Social connect", "sc");
        setAttribute("socialNetwork", logEvent.getNetworkName());
        // The timestamp is the time the event was built, not a time carried by the log event.
        setAttribute("timestamp", Long.valueOf(DeviceUtils.currentTimeMillis()));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("socialNetwork", getAttribute("socialNetwork"));
            json.put("timestamp", getAttribute("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
