// Stand-in for the analytics SDK's social network names (the SDK is served by no registry): the constants its callers pass to Analytics.
package com.analytics.social.network.events;

public enum SocialNetwork {
    TWITTER, VK
}
