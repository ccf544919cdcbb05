// Stand-in for the tracking SDK's social-network event names (the SDK is served by no registry): the constants its callers pass to Analytics.
package com.tracker.sdk.events.social;

public enum LogEvent {
    FACEBOOK, TWITTER, VK
}
