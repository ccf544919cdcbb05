/*
 * Stores the push token under "pushToken" in the private "ElteNixPush" shared preferences; apply
 * queues the disk write and returns without waiting for it.
 */
package com.eltenix.push.utils;

import android.content.Context;

public final class PushTokenUtils {

    private static final String PREFERENCES_NAME = "ElteNixPush";

    public static void saveToken(Context context, String token) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("pushToken", token).apply();
    }
}
