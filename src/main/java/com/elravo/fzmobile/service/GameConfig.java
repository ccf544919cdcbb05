package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * The interface to get game's configuration fields.
 *
 */
public interface GameConfig extends Serializable {
    /**
     * @return the consumerKey
     */
    String getConsumerKey();

    /**
     * @return the consumerSecret
     */
    String getConsumerSecret();

    /**
     * @return the gameVersion
     */
    String getGameVersion();

    /**
     * @return the playerLevel
     */
    String getPlayerLevel();

    /**
     * @return the host
     */
    URI getHost();

    /**
     * @return is debug mode enabled
     */
    boolean isDebugMode();


    /**
     * @return the gcmEnabled value
     */
    boolean isGcmEnabled();

    /**
     * Returns the custom GCM sender ID; SafeProvider copies it together with the other fields.
     */
    String getCustomGcmSenderID();
}
