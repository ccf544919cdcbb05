/*
 * Holds two static string fields and four static activity lifecycle hooks for start, stop, pause
 * and resume; every hook body is empty, so calling them has no effect.
 */
package com.garsanex.android.common;

import android.app.Activity;

public class AnalyticsHelper {
    
  private static String trackingId = "YOUR_TRACKING_ID";
  private static String trackingSecret = "YOUR_TRACKING_SECRET";
        
    public static void onActivityStart(Activity activity) {
    }
    
    public static void onActivityStop(Activity activity) {
    }
    
    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityResume(Activity activity) {
    }
}
