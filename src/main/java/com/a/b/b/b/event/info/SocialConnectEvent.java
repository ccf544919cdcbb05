package com.a.b.b.b.event.info;

import com.analytics.sdk.tracking.types.LogEvent;
import com.analytics.sdk.tracking.model.Event;
import com.analytics.sdk.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialConnectEvent extends Event {
    public SocialConnectEvent(LogEvent logEvent) {
        super("Social connect", "sc");
        setAttribute("socialNetwork", logEvent.getNetworkName());
        // The timestamp is the time of construction, not a time taken from the log event.
        setAttribute("timestamp", Long.valueOf(DeviceUtils.currentTime()));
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
