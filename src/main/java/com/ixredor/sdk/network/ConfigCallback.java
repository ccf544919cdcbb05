package com.ixredor.sdk.network;

import com.ixredor.sdk.core.ServerConfig;

/**
 * Receives the server config, or null when none arrived.
 */
public interface ConfigCallback {
	/**
	 * Implementations must accept null, which means no config arrived.
	 */
	void onConfigReceived(ServerConfig config);
}
