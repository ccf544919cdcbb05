/*
 * Receives the outcome of an authorization attempt as a bare success or error signal with no
 * details.
 */
package com.elravo.fzmobile.facebook;

public interface AuthCallback {
	void onSuccess();
	void onError();
}
