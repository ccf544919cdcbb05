/*
 * No-op WebViewListener and JSWebView's default; because onBackPressed returns false, the back key
 * falls through to the WebView.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

public class EmptyWebViewListener implements WebViewListener {

	@Override
	public void onPageFinished(JSWebView webView, String url) {
	}

	@Override
	public void onPageStarted(JSWebView webView, String url, Bitmap favicon) {
	}

	@Override
	public void onErrorOccured(JSWebView webView, final String failingUrl, int errorCode) {
		
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
