/*
 * Thin wrappers over android.util.Log at the debug, info and error levels, passing tag and message
 * through unchanged.
 */
package com.ixredor.sdk.utils.log;

import android.util.Log;

public final class DebugLog {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void error(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}
}
