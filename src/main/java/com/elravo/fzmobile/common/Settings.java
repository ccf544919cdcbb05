/*
 * Holds the game configuration that other code reads through this wrapper: callers either pass a
 * GameConfig or one is built from separate host, app, key, user, session and sandbox values, and
 * getHost simply delegates to it.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameConfig;
import com.elravo.fzmobile.service.SimpleGameValuesProvider;

import java.io.Serializable;
import java.net.URI;

public class Settings implements Serializable {
	private static final long serialVersionUID = 4725585270278730860L;
	private final GameConfig gameValuesProvider;
	
	public Settings(GameConfig gameConfig) {
		gameValuesProvider = gameConfig;
	}
	
	public Settings(String host, String appId, String privateKey, String userId, String sessionKey, boolean sandbox) {
		gameValuesProvider = new SimpleGameValuesProvider(host, appId, privateKey, userId, sessionKey, sandbox);
	}
	
	public URI getHost() {
		return gameValuesProvider.getHost();
	}

	public GameConfig getGameValuesProvider() {
		return gameValuesProvider;
	}
}
