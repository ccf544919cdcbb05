/*
 * Told when a JSWebView changes visibility or is invalidated, wholly or in one region.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Rect;

public interface WebViewStateListener {

	void onJSWebViewVisibilityChanged(int visibility);

	void onJSWebViewInvalidate();

	void onJSWebViewInvalidate(int left, int top, int right, int bottom);

	void onJSWebViewInvalidate(Rect dirty);
}
