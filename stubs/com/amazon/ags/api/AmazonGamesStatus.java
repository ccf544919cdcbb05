// Stand-in for Amazon GameCircle (discontinued, served by no registry): the status the stand-in answers is CANNOT_INITIALIZE.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    INITIALIZING, SERVICE_CONNECTED, CANNOT_INITIALIZE, NOT_AUTHORIZED, SERVICE_NOT_OPTED_IN
}
