package com.ixredor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;

public final class AppUtils {

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version when the own package can't be found.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name, not null, when the own package can't be found.
			return "";
		}
	}

	/**
	 * ODIN-1: the SHA-1 of the ANDROID_ID, in hex; null without an ANDROID_ID.
	 */
	public static String getOdin(Context context) {
		String androidId = DeviceUtils.getAndroidId(context);
		return androidId == null ? null : DigestUtils.sha1Hex(androidId);
	}

	/**
	 * The first address of a network interface other than loopback, of IPv4 or IPv6 as asked; ""
	 * when there is none.
	 */
	public static String getIpAddress(boolean useIPv4) {
		try {
			// If getNetworkInterfaces returns null, Collections.list throws, and the catch below
			// turns that into "".
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					String host = address.getHostAddress();
					// An IPv6 literal always contains a colon and a dotted IPv4 address never
					// does.
					boolean isIPv4 = host.indexOf(':') < 0;
					if (useIPv4 == isIPv4) {
						// An IPv6 host may end in a zone after "%"; it is cut off, so
						// "fe80::1%wlan0" gives "fe80::1".
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}
}
