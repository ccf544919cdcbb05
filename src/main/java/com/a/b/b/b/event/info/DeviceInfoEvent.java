/*
 * Collects device hardware details and identifiers at construction and writes them to JSON. Model,
 * OS release, screen resolution, dpi and Android ID are always written by toJson. Identifiers that
 * depend on a permission, a null check or initialization are set only when available and written
 * through putIfPresent. The advertising ID is requested through an AdvertisingIdListener that sets
 * its attribute on this same event whenever that callback runs, so toJson includes it only if the
 * callback has already run.
 */
package com.a.b.b.b.event.info;

import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixredor.sdk.platform.device.DeviceIdUtils;
import com.ixredor.sdk.utils.AppUtils;
import com.ixredor.sdk.utils.UdidUtils;
import com.ixredor.sdk.model.tracking.Event;
import com.ixredor.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoEvent extends Event {
    public DeviceInfoEvent(Context c) {
        super("Device Info", "di");
        String serialId = DeviceUtils.getSerialId();
        if (serialId != null) {
            setAttribute("serialId", serialId);
        }
        setAttribute("deviceModel", DeviceUtils.getDeviceModel());
        setAttribute("deviceVersion", Build.VERSION.RELEASE);
        Point screenResolution = DeviceUtils.getScreenResolution(c);
        // Formatted as width, then "x", then height; for example Point(1080, 1920) becomes
        // "1080x1920".
        setAttribute("screenResolution", screenResolution.x + "x" + screenResolution.y);
        setAttribute("screenDpi", Integer.valueOf(DeviceUtils.getScreenDpi(c)));
        String macWifi = "";
        // A result of 0 is PackageManager.PERMISSION_GRANTED; without the permission macWifi stays
        // empty and no attribute is set.
        if (c.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == 0) {
            macWifi = ((WifiManager) c.getSystemService("wifi")).getConnectionInfo().getMacAddress();
            // A null MAC is turned into the empty string so the equals check below cannot throw.
            if (macWifi == null) {
                macWifi = "";
            }
        }
        if (!macWifi.equals("")) {
            setAttribute("macWifi", macWifi);
        }
        String imei = "";
        if (c.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            imei = ((TelephonyManager) c.getSystemService("phone")).getDeviceId();
        }
        // getDeviceId may return null, so both null and empty are checked before the attribute is
        // set.
        if (!(imei == null || imei.equals(""))) {
            setAttribute("imei", imei);
        }
        setAttribute("androidId", DeviceUtils.getAndroidId(c));
        // Passes this event so the listener can add advertisingId to it later.
        DeviceUtils.requestAdvertisingId(c, new AdvertisingIdListener(this));
        setAttribute("odin", AppUtils.getOdin(c));
        if (UdidUtils.isOpenUdidInitialized()) {
            setAttribute("openUdid", UdidUtils.getOpenUdid());
        }
        setAttribute("d2dUdid", DeviceIdUtils.getUid(c));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceModel", getAttribute("deviceModel"));
            json.put("deviceVersion", getAttribute("deviceVersion"));
            json.put("screenResolution", getAttribute("screenResolution"));
            json.put("screenDpi", getAttribute("screenDpi"));
            json.put("androidId", getAttribute("androidId"));
            putIfPresent("macWifi", json);
            putIfPresent("imei", json);
            putIfPresent("advertisingId", json);
            putIfPresent("odin", json);
            putIfPresent("openUdid", json);
            putIfPresent("d2dUdid", json);
            putIfPresent("serialId", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
