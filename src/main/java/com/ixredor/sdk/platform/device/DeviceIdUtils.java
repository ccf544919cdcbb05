package com.ixredor.sdk.platform.device;

import android.content.Context;

import com.a.cheat.device.DeviceId;

/**
 * The id the SDK's requests carry as "uid": the one DeviceId keeps in "store_for_udid".
 */
public final class DeviceIdUtils {

	/**
	 * Nothing is cached here; each call asks DeviceId again.
	 */
	public static String getUid(Context context) {
		return DeviceId.getDeviceId(context);
	}
}
