package com.ixredor.sdk.utils;

/**
 * Receives an id that is found in the background; null when there is none.
 */
public interface DeviceIdListener {
	void onIdReceived(String id);
}
