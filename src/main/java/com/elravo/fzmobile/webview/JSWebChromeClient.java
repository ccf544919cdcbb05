/*
 * Sends page console output to java.util.logging at FINE level, and raises the app cache quota
 * when the limit is reached on older platforms.
 */
package com.elravo.fzmobile.webview;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WebChromeClient wrapper to track the events and change the WebView.
 *
 */
class JSWebChromeClient extends WebChromeClient {
	private final Logger logger = Logger.getLogger("JSWebChromeClient");
	
	/**
	 * The view is only checked for null; it is not kept.
	 */
	public JSWebChromeClient(JSWebView webView) {
		if(webView == null) {
			throw new NullPointerException("webView must not be null");
		}
	}
	
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
		final String logMessage = MessageFormat.format("{0}:{1} {2}", sourceID, lineNumber, message);
		logger.log(Level.FINE, logMessage);
	}
	
	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage,
			long currentQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Below API 19 the new quota is twice the required amount, so 5 MB required becomes 10 MB.
		// From API 19 on, the updater is not called.
		if (Build.VERSION.SDK_INT < 19) {
			quotaUpdater.updateQuota(requiredStorage * 2);
		}
	}
}
