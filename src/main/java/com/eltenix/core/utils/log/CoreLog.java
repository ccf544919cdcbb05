/*
 * Thin pass-through to android.util.Log, so all SDK logging goes through one class; each method
 * forwards tag, message and throwable unchanged.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

public final class CoreLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
