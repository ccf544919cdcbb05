/*
 * Routes WebView navigation, page and error events to the owning JSWebView, forwarding each event
 * to its listener. When a page finishes or fails, the load callback registered for that URL is
 * also fired and removed. Navigation stays inside the view, and certificate errors cancel the
 * load.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * Extension of {@link WebViewClient}. Handles and emits events using JSWebView's listener.
 *
 */
class JSWebClient extends WebViewClient {
    private final Logger logger = Logger.getLogger("JSWebClient");

    /**
     * Owning view; it provides both the listener and the callback registry.
     */
    private final JSWebView webView;

    public JSWebClient(JSWebView webView) {
        if (webView == null) {
            throw new NullPointerException("WebView must not be null");
        }
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for every URL keeps navigation inside this view. Links starting with
        // webviewjavascriptbridge are consumed without being loaded.
        if (!url.startsWith("webviewjavascriptbridge")) {
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Do not load pages whose certificate is invalid.
        handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.getListener().onPageFinished(webView, url);
        // Callbacks are matched by host plus path. An unparsable URL skips the callback, but the
        // listener has already been notified.
        try {
            final URI uri = new URI(url);
            final LoadCallback callback = webView.getAndRemoveCallback(uri);
            if (callback != null) {
                callback.onLoadSuccess();
            }
        } catch (URISyntaxException e) {

        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.getListener().onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);

        final String logMessage = MessageFormat.format(
                "Failed to load {0}, due to errorCode: {1}, description: {2}.",
                failingUrl, errorCode, description);
        logger.warning(logMessage);

        // The failure callback fires before the listener hears about the error. A malformed
        // failing URL skips only the callback.
        try {
            final URI uri = new URI(failingUrl);
            final LoadCallback callback = webView.getAndRemoveCallback(uri);
            if (callback != null) {
                callback.onLoadFailure();
            }
        } catch (URISyntaxException e) {

        }

        webView.getListener().onErrorOccured(webView, failingUrl, errorCode);
    }

}
