/*
 * Supplies game-specific values: server host, push messaging settings, player level, game version,
 * support id and consumer credentials.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

public interface GameValuesProvider {

    URI getHost();

    boolean isGcmEnabled();

    String getCustomGcmSenderID();

    String getPlayerLevel();

    String getGameVersion();

    String getSupportId();

    String getConsumerKey();

    String getConsumerSecret();
}
