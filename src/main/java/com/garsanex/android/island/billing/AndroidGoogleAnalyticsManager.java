/*
 * Static analytics hooks for sessions, screen views, custom events and completed purchases, all
 * called without an instance; each method body is empty, so calling any of them has no effect.
 */
package com.garsanex.android.island.billing;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class AndroidGoogleAnalyticsManager
{
    private static final boolean mEnabled = true;

    private static  Tracker sTracker;

    private  static final String DEFAULT_SCREEN_NAME = "mainScreen";

    private static void debug(String m)
    {
    }

    private static void createTracker(String trackingID, Context context)
    {
    }

    public static void startSession(String trackingId, Context context)
    {
    }

    public static void onTrackedScreenOpened(String screenName) {
    }

    public static void sendEvent(String category, String action, String label, long value) {
    }

    public static void onTrackedScreenClosed() {
    }

    /**
     * Takes the same order, product, caption and currency details that IProduct and
     * IPaymentTransaction expose.
     */
    public static void onPurchaseCompleted(String orderId, final String productId, final String caption, final String currencyCode, final double currencyAmount) {
    }
}
