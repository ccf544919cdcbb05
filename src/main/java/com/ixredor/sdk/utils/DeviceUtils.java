package com.ixredor.sdk.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;

public final class DeviceUtils {

	/**
	 * Unix time in seconds: the SDK counts days as 86400 of it and the server's intervals in seconds.
	 */
	public static long currentTimeMillis() {
		// Integer division truncates, so 1999 ms gives 1 s.
		return System.currentTimeMillis() / 1000L;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getSerialId() {
		return Build.SERIAL;
	}

	public static int getScreenDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static Point getScreenResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static boolean isRooted() {
		// TAGS can be null, hence the check before contains.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		// Any one of these fixed paths existing is enough to report root.
		String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su" };
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the advertising id up on a background thread (the lookup blocks) and hands it to the
	 * listener; null when Play services can't give one.
	 */
	public static void requestAdvertisingId(final Context context, final DeviceIdListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = null;
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// When the user limits ad tracking, the id is dropped and the listener gets
					// null.
					if (info != null && !info.isLimitAdTrackingEnabled()) {
						id = info.getId();
					}
				} catch (Throwable e) {
					id = null;
				}
				// Called exactly once, on the background thread, so UI work in the listener has to
				// be posted to the main thread.
				listener.onIdReceived(id);
			}
		}).start();
	}
}
