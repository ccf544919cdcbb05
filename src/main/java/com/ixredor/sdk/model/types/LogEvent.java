package com.ixredor.sdk.model.types;

/**
 * The social networks whose connects and posts are tracked.
 */
public enum LogEvent {
	/**
	 * Each constant carries its lowercase network name, which getNetworkName returns unchanged.
	 */
	FACEBOOK("facebook"), TWITTER("twitter"), VK("vk");

	private final String networkName;

	LogEvent(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkName() {
		return networkName;
	}
}
