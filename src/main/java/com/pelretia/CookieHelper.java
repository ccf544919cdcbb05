/*
 * Removes every cookie held by the app's WebView CookieManager.
 */
package com.pelretia;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {

    public static void clearCookies(Context context) {

        // Creates the CookieSyncManager singleton, which older Android versions require before
        // CookieManager is used.
        CookieSyncManager cookieSync = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
