// Stand-in for the AppsFlyer SDK's static AppsFlyerLib (not served by any registry): records and sends nothing.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
    private AppsFlyerLib() {
    }

    public static void sendTracking(Context context) {
    }

    public static void setAppsFlyerKey(String devKey) {
    }

    public static void setCurrencyCode(String currencyCode) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
