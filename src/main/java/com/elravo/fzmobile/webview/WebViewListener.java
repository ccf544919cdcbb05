/*
 * Receives page start, finish and error events from a JSWebView, and back presses.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

public interface WebViewListener {

	void onPageFinished(JSWebView webView, String url);

	void onPageStarted(JSWebView webView, String url, Bitmap favicon);

	void onErrorOccured(JSWebView webView, String failingUrl, int errorCode);

	boolean onBackPressed();
}
