/*
 * Sets the AppsFlyer SDK's static key and currency code, then starts tracking for the given
 * activity.
 */
package com.garsanex.android.common;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

public class AppsFlyerHelper {

    public static void initAppsFlyer(Activity activity)
    {
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.setCurrencyCode("USD");
        AppsFlyerLib.sendTracking(activity);
    }
}
