// Stand-in for Amazon GameCircle (discontinued, served by no registry): the one status there is here, as the games service cannot initialise.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_INITIALIZE
}
