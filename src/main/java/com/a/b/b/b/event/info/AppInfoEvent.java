/*
 * Builds an application-info event whose attributes are read from the given Android context at
 * construction and written to JSON under four fixed keys.
 */
package com.a.b.b.b.event.info;

import android.content.Context;

import com.ixredor.sdk.utils.AppUtils;
import com.ixredor.sdk.model.tracking.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoEvent extends Event {
    public AppInfoEvent(Context c) {
        super("ApplicationInfo", "ai");
        // The SDK version is a fixed literal, not read from the context.
        setAttribute("sdkVersion", "1.4.3");
        setAttribute("bundleId", c.getPackageName());
        setAttribute("codeVersion", Integer.valueOf(AppUtils.getVersionCode(c)));
        setAttribute("appVersion", AppUtils.getVersionName(c));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdkVersion", getAttribute("sdkVersion"));
            json.put("appVersion", getAttribute("appVersion"));
            json.put("codeVersion", getAttribute("codeVersion"));
            json.put("bundleId", getAttribute("bundleId"));
        } catch (JSONException e) {
            // A JSON failure is only printed, and the method then returns whatever keys were added
            // before it.
            e.printStackTrace();
        }
        return json;
    }
}
