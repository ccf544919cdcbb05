package com.elravo.fzmobile.service;

import java.net.URI;
import java.text.MessageFormat;

/**
 * Contains the required application's parameters and values.
 *
 */
public class SafeProvider implements GameConfig {

	/**
	 * A fixed serialVersionUID keeps already serialized instances readable after the class
	 * changes.
	 */
	private static final long serialVersionUID = -5596545870487177681L;
	/**
	 * Unique string, provided to gaming application during the on-boarding process.
	 */
	private String consumerKey;
	/**
	 * Provides access to API. Shared secret value, a hash key known only to the application and server.
	 */
	private String consumerSecret;
	/**
	 * Game version.
	 */
	private String gameVersion;
	/**
	 * Player level.
	 */
	private String playerLevel;
	/**
	 * The API endpoint.
	 */
	private URI host;
	/**
	 * Debug/diagnostic mode.
	 */
	private boolean debugMode;
	/**
	 * Push notifications flag.
	 */
	private boolean gcmEnabled;

	private String gcmCustomSenderID;

	/**
	 * Copies the values from the game's values provider.
	 *
	 * @param gameValuesProvider - game's values provider
	 */
	public SafeProvider(GameConfig gameValuesProvider) {
		consumerKey = gameValuesProvider.getConsumerKey();
		consumerSecret = gameValuesProvider.getConsumerSecret();
		gameVersion = gameValuesProvider.getGameVersion();
		playerLevel = gameValuesProvider.getPlayerLevel();
		host = gameValuesProvider.getHost();
		debugMode = gameValuesProvider.isDebugMode();
		gcmEnabled = gameValuesProvider.isGcmEnabled();
		gcmCustomSenderID = gameValuesProvider.getCustomGcmSenderID();
	}

	/**
	 * @return the consumerKey
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * @return the consumerSecret
	 */
	public String getConsumerSecret() {
		return consumerSecret;
	}

	/**
	 * @return the gameVersion
	 */
	public String getGameVersion() {
		return gameVersion;
	}

	/**
	 * @return the playerLevel.
	 */
	public String getPlayerLevel() {
		return playerLevel;
	}

	/**
	 * @return the host
	 */
	public URI getHost() {
		return host;
	}

	/**
	 * @return debugMode.
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * @return gcmEnabled.
	 */
	public boolean isGcmEnabled() {
		return gcmEnabled;
	}

	@Override
	public String toString() {
		// Lists all eight fields, one per line.
		final String result =
				MessageFormat
						.format("consumerKey: {0}\nconsumerSecret: {1}\ngameVersion: {2}\nplayerLevel: {3}\nhost: {4}\ndebugMode: {5}\ngcmEnabled: {6}\ngcmCustomSenderID: {7}\n",
								consumerKey, consumerSecret, gameVersion,
								playerLevel, host, debugMode, gcmEnabled , gcmCustomSenderID);
		return result;
	}

	@Override
	public String getCustomGcmSenderID() {
		return gcmCustomSenderID;
	}
}
