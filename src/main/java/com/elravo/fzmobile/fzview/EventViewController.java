/*
 * Controls the event web view. It shows an event URL when nothing else occupies the screen, queues
 * the URL otherwise, and reports a status code to the page's callback function. The counter
 * pushLock gates display: it starts at 1, so events stay blocked until unlockPushes brings it to
 * 0. While gated, a page's showEvent request is remembered in needToShow and replayed on unlock.
 * pushShown marks an event as loaded; closeEvent clears it, hides and pauses the view, and takes
 * the next queued URL. Pages call closeEvent and showEvent through the "FzClient" interface, which
 * is added after each page finishes loading.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements WebViewListener {

    private final Logger logger = Logger.getLogger("EventViewController");

    /**
     * FIFO of URLs waiting for display. showEventImpl fills it; each close or unlock to zero takes
     * one entry.
     */
    private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();
    private volatile boolean pushShown = false;
    private volatile boolean needToShow = false;

    public EventViewController(FzView fzView) {
        super(fzView);
    }

    /**
     * Starts at 1, so events are held back until the first unlockPushes.
     */
    private volatile int pushLock = 1;
    /**
     * Cleared after the first callbackShowEvent, so each request delivers at most one status code
     * to the page.
     */
    private String callbackJS = null;

    @JavascriptInterface
    public void closeEvent() {
        // Cleared before the UI work is posted, so the queued URL pulled at the end can be shown
        // instead of queued again.
        pushShown = false;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSWebView webViewEvents = getWebView();
                    // Loading a blank page drops the event content before the view is hidden and
                    // paused.
                    webViewEvents.loadUrl("about:blank");
                    webViewEvents.setVisibility(View.INVISIBLE);
                    webViewEvents.requestLayout();
                    pauseWebView();
                    setHardwareLayerEnabled(false);
                    getFzView().getObservable().onOfferHide();
                    showFromQueue();
                    logger.log(Level.FINE, "closeEvent");
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE,"Some error at EventViewController.closeEvent",e);
                }
            }
        });
    }

    @JavascriptInterface
    public void showEvent() {
        // While locked, the request is only remembered; unlockPushes replays it when the counter
        // reaches 0.
        if (pushLock > 0) {
            needToShow = true;
            return;
        } else {
            needToShow = false;
        }
        logger.log(Level.FINE,"showEvent");
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setVisibility(View.VISIBLE);
                getWebView().requestLayout();
                getFzView().requestLayout();
                getFzView().getObservable().onOfferShow();
            }
        });
    }

    public void lockPushes() {
        pushLock++;
        assert pushLock < 4;
    }

    /**
     * The counter is clamped at 0. On reaching 0, a deferred showEvent takes precedence over the
     * queue.
     */
    public void unlockPushes() {
        pushLock--;
        assert pushLock >= 0;
        if (pushLock < 0) pushLock = 0;
        if (pushLock == 0) {
            if (needToShow) {
                showEvent();
            } else {
                showFromQueue();
            }
        }
    }

    /**
     * Checks the blockers in order and sends the first matching error code. For example, with
     * pushLock 1 the page receives 122 and the method returns false.
     */
    private boolean isEventAvailable() {
        if (pushLock > 0) {
            callbackShowEvent(EventStatusCodeErrorEventsNotAllowed);
        } else if (pushShown || needToShow) { // We already showing event
            callbackShowEvent(EventStatusCodeErrorEventShown);
        } else if (getFzView().getControllerLoading().isShown()
                || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            callbackShowEvent(EventStatusCodeErrorFunzayShown);
        } else if (NativeHelper.isNativeWindowActive()) {
            callbackShowEvent(EventStatusCodeErrorEventShown);
        } else {
            return true;
        }
        return false;
    }

    /**
     * On success the page receives 200 right after the load has been posted.
     */
    void showEvent(final String url, final String callbackJS) {
        this.callbackJS = callbackJS;
        if (isEventAvailable()) {
            showEventImpl(url);
            callbackShowEvent(EventStatusCodeOk);
        }
    }

    void showNativeEvent(String type, String resource, String callbackJS) {
        // An empty callback name is treated as none, so callbackShowEvent sends nothing.
        this.callbackJS = "".equals(callbackJS) ? null : callbackJS;
        if (isEventAvailable()) {
            NativeHelper.runScriptResource(type, resource);
        }
    }

    void showEventImpl(final String url) {
        // Busy or locked: the URL waits in the queue for the next close or unlock.
        if (pushShown || pushLock != 0) {
            pushQueue.offer(url);
        } else if (getFzView().getControllerLoading().isShown()
                || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            pushQueue.offer(url);
        } else {
            // Set before posting, so another call arriving meanwhile queues rather than loads.
            pushShown = true;
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webViewEvents = getWebView();
                    resumeWebView();
                    try {
                        webViewEvents.loadUrlWithAjax(new URI(url));
                    } catch (URISyntaxException e) {
                        logger.log(Level.SEVERE, "Unexpected exception", e);
                    }
                }
            });

        }
    }

    void callbackShowEvent(int code) {
        if (callbackJS != null) {
            // For example, callbackJS "cb" with code 200 gives ";cb(200);". The leading semicolon
            // separates it from any preceding script.
            String js = MessageFormat.format(
                    ";{0}({1});",
                    callbackJS,
                    code
            );
            getFzView().getControllerHidden().executeJs(js);
            callbackJS = null;
        }
    }

    private void showFromQueue() {
        // Shows at most one entry; the next one waits for the following close.
        if (!pushQueue.isEmpty()) {
            showEventImpl(pushQueue.poll());
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Web view callbacks
    //
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onPageStarted(JSWebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView webView, String url) {
        // Re-added after every finished load, so each page gets the FzClient interface.
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onErrorOccured(JSWebView webView, String description, int errorCode) {
        // A load error is handled as a close, which also advances the queue.
        closeEvent();
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Controller callbacks
    //
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onBackPressed() {
        // Asks the page to close itself and reports the back press as handled.
        executeJs(";closeEvent();");
        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Helper methods
    //
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewEvent();
    }

    /**
     * The codes are 200 for success, then 120, 121, 122 and 123, each derived from the previous
     * one plus 1.
     */
    public static final int EventStatusCodeOk = 200,
            EventStatusCodeErrorFunzayShown = 120,
            EventStatusCodeErrorEventShown = EventStatusCodeErrorFunzayShown + 1,
            EventStatusCodeErrorEventsNotAllowed = EventStatusCodeErrorEventShown + 1,
            EventStatusCodeErrorRendererNotLoaded = EventStatusCodeErrorEventsNotAllowed + 1;

}
