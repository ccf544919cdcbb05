/*
 * Notified by JSWebClient when a page registered through loadUrlWithAjax finishes or fails.
 */
package com.elravo.fzmobile.webview;

public interface LoadCallback {
	void onLoadSuccess();
	void onLoadFailure();
}
