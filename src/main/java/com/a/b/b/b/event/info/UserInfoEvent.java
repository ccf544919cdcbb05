/*
 * Gathers user-environment attributes at construction: locale, IP address, carrier, root status,
 * HTTP user agent and an optional custom UDID taken from the SdkCore singleton. toJson always
 * writes locale and user agent, and writes the other four only when they are present.
 */
package com.a.b.b.b.event.info;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixredor.sdk.utils.AppUtils;
import com.ixredor.sdk.model.tracking.Event;
import com.ixredor.sdk.core.SdkCore;
import com.ixredor.sdk.utils.DeviceUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoEvent extends Event {
    public UserInfoEvent(Context c) {
        super("User Info", "ui");
        Locale loc = c.getResources().getConfiguration().locale;
        // A null locale becomes the empty string, so the locale attribute is always set.
        setAttribute("locale", loc == null ? "" : loc.toString());
        String ip = AppUtils.getIpAddress(true);
        // Calls equals on the result directly, so getIpAddress must return a non-null string; an
        // empty result leaves ip unset.
        if (!ip.equals("")) {
            setAttribute("ip", ip);
        }
        String carrierName = "";
        // 0 means the permission is granted; without READ_PHONE_STATE the carrier name stays empty
        // and is left out.
        if (c.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            carrierName = ((TelephonyManager) c.getSystemService("phone")).getNetworkOperatorName();
        }
        if (!carrierName.equals("")) {
            setAttribute("carrier", carrierName);
        }
        // Root status is stored as 1 or 0 rather than as a boolean.
        if (DeviceUtils.isRooted()) {
            setAttribute("isRooted", Integer.valueOf(1));
        } else {
            setAttribute("isRooted", Integer.valueOf(0));
        }
        setAttribute("userAgent", System.getProperty("http.agent"));
        // SdkCore.getInstance must be usable by the time this event is built.
        String customUdid = SdkCore.getInstance().getCustomUdid();
        if (customUdid != null && !customUdid.equals("")) {
            setAttribute("customUdid", customUdid);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("locale", getAttribute("locale"));
            putIfPresent("carrier", json);
            putIfPresent("ip", json);
            putIfPresent("isRooted", json);
            putIfPresent("customUdid", json);
            json.put("userAgent", getAttribute("userAgent"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
