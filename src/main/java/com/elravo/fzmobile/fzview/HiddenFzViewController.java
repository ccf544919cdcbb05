/*
 * Drives the invisible web view loaded from the service host's /scripts page. When that page
 * reports fzclient_ready, the start script runs and script queued by executeJsSafely is flushed in
 * order; pause and resume signals before then are dropped. A load error schedules a reload from a
 * background thread after a delay that grows 1.5 times per failure, capped at 60 seconds. The
 * page's push-token results are recorded through PushRegistrar.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.fzview.observer.FzControllerObserver;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends BaseFzViewController implements FzControllerObserver, WebViewListener {

    public static final String HIDDEN_VW_MVW_READY_JS = "onJSWebViewReady();";
    public static final String HIDDEN_VW_PAUSE_JS = "onSDKPause();";
    public static final String HIDDEN_VW_RESUME_JS = "onSDKResume();";
    public static final String HIDDEN_VW_START_JS = "onSDKStart();";

    /**
     * Successive retry delays are 5000, 7500, 11250, 16875, 25312, 37968 and 56952 ms, then 60000
     * from the eighth failure on.
     */
    private static final float LOAD_TIMEOUT_STEP = 1.5F;
    private static final long MAX_LOAD_TIMEOUT_MS = 60000L;
    private static final long MIN_LOAD_TIMEOUT_MS = 5000L;

    /**
     * Set on fzclient_ready. It decides whether pause and resume are sent and whether
     * executeJsSafely queues or runs.
     */
    private volatile boolean hiddenWebViewLoaded;
    private final Logger logger;
    private volatile long loadTimeout;
    /**
     * Filled by executeJsSafely before the page is ready and flushed in onJsMessage. It is wrapped
     * as a synchronized list for those callers.
     */
    private List<String> jsToExecute;

    public HiddenFzViewController(FzView fzView) {
        super(fzView);
        logger = Logger.getLogger("HiddenFzViewController");
        loadTimeout = MIN_LOAD_TIMEOUT_MS;
        jsToExecute = Collections.synchronizedList(new LinkedList<String>());

        // Needs the view's FzController, which FzView.init creates before building this
        // controller.
        fzView.getController().addObserver(this);
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // This controller is re-exposed as FzClient after each page load, alongside the exposure
        // done on service init.
        getWebView().addJavascriptInterface(this, FzView.JAVASCRIPT_OBJECT_NAME);
    }

    @Override
    public void onErrorOccured(JSWebView view, String description, int  errorCode) {
        // The delay sleeps on a new thread so the UI thread stays free. The reload is posted back
        // only while the view is still attached.
        new Thread() {
            @Override
            public void run() {
                DeviceInfo.sleep(loadTimeout);

                // The timeout is grown after the sleep, so the first failure waits 5000 ms and the
                // next one 7500 ms.
                loadTimeout = (long) (loadTimeout * LOAD_TIMEOUT_STEP);

                if (loadTimeout > MAX_LOAD_TIMEOUT_MS) {
                    loadTimeout = MAX_LOAD_TIMEOUT_MS;
                }

                if (getFzView().isAlive()) {
                    getFzView().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadHiddenWebviewUrl();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onJsMessage(String controller, String message) {
        // Messages addressed to any other controller are ignored; the address must equal this
        // class's full name.
        if (!controller.equals(this.getClass().getName())) return;
        // The start script runs first, then queued script in insertion order, then the queue is
        // emptied.
        if (message.equals("fzclient_ready")) {
            executeJs(HIDDEN_VW_START_JS);

            hiddenWebViewLoaded = true;
            for (String js : jsToExecute) {
                executeJs(js);
            }
            jsToExecute.clear();
        } else if (message.equals("rpc_token_update_error")) {
            PushRegistrar.setRegisteredOnServer(getContext(), false);
        } else if (message.equals("rpc_token_update_sucess")) {
            PushRegistrar.setRegisteredOnServer(getContext(), true);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Вызывается при отображении <code>FzView</code> пользователю, например,
     * после разворота приложения из многозадачности.
     */
    public void onResume() {
        // Before the page is ready, the resume signal is dropped, not queued.
        if (hiddenWebViewLoaded) getFzView().getWebViewHidden().executeJs(HIDDEN_VW_RESUME_JS);
    }

    /**
     * Вызывается при скрытии <code>FzView</code> от пользователя, например, когда приложение
     * сворачивается или переводится в фоновый режим.
     */
    public void onPause() {
        if (hiddenWebViewLoaded) getFzView().getWebViewHidden().executeJs(HIDDEN_VW_PAUSE_JS);
    }

    /**
     * Загружает скрытый WebView.
     */
    public void loadHiddenWebviewUrl() {
        // Resolving the absolute path /scripts keeps the host's scheme and authority and replaces
        // any path it had.
        URI host = getHiddenWebViewUri();
        getFzView().getWebViewHidden().loadUrl(host.toString());
    }

    /**
     * Before the page is ready, script is queued for onJsMessage to run; afterwards it runs at
     * once.
     */
    public void executeJsSafely(String js) {
        if (!hiddenWebViewLoaded) {
            this.jsToExecute.add(js);
        } else {
            getWebView().executeJs(js);
        }
    }

    private URI getHiddenWebViewUri() {
        URI result = null;
        try {
            result = getFzView().getHost().resolve("/scripts");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
        }
        return result;
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewHidden();
    }

}
