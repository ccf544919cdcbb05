// Stand-in for the AppsFlyer SDK's static AppsFlyerLib (not served by any registry): records and sends nothing.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
    private AppsFlyerLib() {
    }

    public static void a(Context context) {
    }

    public static void b(String devKey) {
    }

    public static void c(String currencyCode) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
