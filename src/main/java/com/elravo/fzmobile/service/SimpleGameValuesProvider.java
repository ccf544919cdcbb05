/*
 * Serves fixed constructor values as a GameConfig: the app id as consumer key, the private key as
 * consumer secret, and the sandbox flag as debug mode.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * A GameConfig built from raw values.
 */
public class SimpleGameValuesProvider implements GameConfig {
	private static final long serialVersionUID = 1L;

	private final String host;
	private final String appId;
	private final String privateKey;
	private final String userId;
	private final String sessionKey;
	private final boolean sandbox;

	public SimpleGameValuesProvider(String host, String appId, String privateKey, String userId, String sessionKey,
			boolean sandbox) {
		this.host = host;
		this.appId = appId;
		this.privateKey = privateKey;
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.sandbox = sandbox;
	}

	@Override
	public String getConsumerKey() {
		return appId;
	}

	@Override
	public String getConsumerSecret() {
		return privateKey;
	}

	@Override
	public String getGameVersion() {
		// No game version or player level is supplied; GCM stays off with no sender id.
		return null;
	}

	@Override
	public String getPlayerLevel() {
		return null;
	}

	@Override
	public URI getHost() {
		// URI.create throws IllegalArgumentException for a malformed host string; a null host
		// returns null.
		return host == null ? null : URI.create(host);
	}

	@Override
	public boolean isDebugMode() {
		return sandbox;
	}

	@Override
	public boolean isGcmEnabled() {
		return false;
	}

	@Override
	public String getCustomGcmSenderID() {
		return null;
	}
}
