// Stand-in for Google Play services' GoogleApiClient (play-services-base, not on the class path): a handle that never connects.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
