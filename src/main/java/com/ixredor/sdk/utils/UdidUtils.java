package com.ixredor.sdk.utils;

/**
 * The OpenUDID is read by an OpenUDID manager, which is not part of this tree: it is never
 * initialized, and the SDK sends no "openUdid".
 */
public final class UdidUtils {

	public static boolean isOpenUdidInitialized() {
		// Constant false; getOpenUdid likewise always returns null.
		return false;
	}

	public static String getOpenUdid() {
		return null;
	}
}
