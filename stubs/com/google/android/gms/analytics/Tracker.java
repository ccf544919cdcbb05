// Stand-in for the Google Analytics v4 Tracker (play-services-analytics is served by no registry): only the type its caller holds; records nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
