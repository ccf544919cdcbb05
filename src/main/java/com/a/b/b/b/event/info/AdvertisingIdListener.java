/*
 * Callback that stores a received advertising ID on the device-info event it was built with,
 * skipping null or empty IDs.
 */
package com.a.b.b.b.event.info;

import com.ixredor.sdk.utils.DeviceIdListener;

final class AdvertisingIdListener implements DeviceIdListener {
    /**
     * The event this listener adds the attribute to; set once in the constructor.
     */
    private DeviceInfoEvent deviceInfo;

    AdvertisingIdListener(DeviceInfoEvent deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void onIdReceived(String advertisingId) {
        if (advertisingId != null && !advertisingId.equals("")) {
            this.deviceInfo.setAttribute("advertisingId", advertisingId);
        }
    }
}
