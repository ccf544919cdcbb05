// Stand-in for the old Google Analytics for Mobile SDK's GoogleAnalyticsTracker (libGoogleAnalytics.jar, served by no registry): records nothing.
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, int value) {
    }
}
