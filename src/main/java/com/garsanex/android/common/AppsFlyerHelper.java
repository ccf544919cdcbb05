package com.garsanex.android.common;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

public class AppsFlyerHelper {

    /**
     * Sets the dev key and USD as the currency before starting tracking for this activity.
     */
    public static void initAppsFlyer(Activity activity)
    {
        AppsFlyerLib.b("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.c("USD");
        AppsFlyerLib.a(activity);
    }
}
