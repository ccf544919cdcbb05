package com.elravo.fzmobile.facebook;

/**
 * Handed to FzObserver.onFacebookTokenRequested along with the request.
 */
public interface FacebookConnector {
}
