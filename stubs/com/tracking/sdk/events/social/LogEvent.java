// Stand-in for the tracking SDK's social registration event names (the SDK is served by no registry): the constants its callers pass to Analytics.
package com.tracking.sdk.events.social;

public enum LogEvent {
    FACEBOOK_REGISTRATION, TWITTER_REGISTRATION
}
