/*
 * Drives the main web view. showFunzai resets the per-load state and loads the URI for a location;
 * page callbacks, the "main_view_ready" JS message and error callbacks then decide whether to
 * reveal the view, hide the loading overlay, retry or close. The volatile fields are shared
 * between callers and callbacks that run on different threads. A cancel from the loading overlay
 * sets CANCELLED_FZ_NOT_HIDDEN, and the next finish or ready signal calls onCancel, which moves to
 * CANCELLED_FZ_HIDDEN and calls closeFunzay. An "fbconnect" command authorizes through the
 * Facebook provider and calls a named JS callback with the token or null; onActivityResult must be
 * forwarded for that to complete.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.facebook.AuthCallback;
import com.elravo.fzmobile.facebook.FacebookAuthorizer;
import com.elravo.fzmobile.facebook.FacebookProvider3;
import com.elravo.fzmobile.fzview.observer.JsMessageListener;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("UnusedDeclaration")
class MainFzViewController extends BaseFzViewController implements JsMessageListener, WebViewListener {

    public static final String FBCONNECT = "fbconnect";
    private final Logger logger = Logger.getLogger("MainFzViewController");

    private FacebookAuthorizer facebook = new FacebookProvider3();

    /**
     * Set by onErrorOccured for the current host; it stops onPageFinished from marking the load as
     * processed.
     */
    private volatile boolean errorOccured = false;
    /**
     * Its host filters callbacks down to the current load, and retry reloads it.
     */
    private volatile URI currentUri;
    /**
     * Makes the cancel check in onPageFinished run once per load.
     */
    private volatile boolean pageLoadFinishProcessed;

    private volatile CancelledState cancelled;

    /**
     * Moves from NOT_CANCELLED to CANCELLED_FZ_NOT_HIDDEN in cancelLoading, then to
     * CANCELLED_FZ_HIDDEN in onCancel. Page finish handling calls onCancel only in the middle
     * state.
     */
    enum CancelledState {
        NOT_CANCELLED,
        CANCELLED_FZ_NOT_HIDDEN,
        CANCELLED_FZ_HIDDEN
    }


    public MainFzViewController(FzView fzView) {
        super(fzView);
        // Needed so onJsMessage receives messages from the page.
        fzView.getController().addObserver(this);
    }

    /**
     * State is reset before loading so an error or cancel from the previous load cannot affect
     * this one. Any exception, including one from getMainViewUri, hides the overlay and notifies
     * observers instead of leaving the loading screen up.
     */
    public void showFunzai(Constants.Location location, String data) {
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
        pageLoadFinishProcessed = false;
        JSWebView webView = getWebView();
        resumeWebView();
        try {
            currentUri = getMainViewUri(location, data);
            webView.loadUrlWithAjax(currentUri);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error occured on showFunzai", e);
            getFzView().getControllerLoading().hide();
            getFzView().getObservable().onHide();
        }
    }

    public void hideFunzai() {
        JSWebView webView = getWebView();
        // Unloads the page; onPageFinished ignores about:blank.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.INVISIBLE);
        webView.requestLayout();
        getFzView().getControllerMain().pauseWebView();
    }

    /**
     * Resets the error and cancel flags without loading; currentUri and pageLoadFinishProcessed
     * are left as they were.
     */
    public void waitingFunzai() {
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
    }

    @Override
    public void onJsMessage(String sender, String message) {
        // Only messages whose sender is this class's full name count; "main_view_ready" is the
        // page's signal to reveal the view.
        if (sender.equals(this.getClass().getName())) {
            if (message.equals("main_view_ready")) {
                onPageFinishedImpl();
            }
        }
    }

    void cancelLoading() {
        // The state changes at once on the calling thread, while stopLoading is posted because the
        // WebView is driven on the UI thread.
        cancelled = CancelledState.CANCELLED_FZ_NOT_HIDDEN;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().stopLoading();
            }
        });
    }

    @Override
    protected void executeJs(String script) {
        //run on the UI thread and only while a page is loaded
        getFzView().runOnUiThread(new Runnable() {
            @Override public void run() {
                String url = getFzView().getWebViewMain().getUrl();
                if (url != null && !url.equals("")) {
                    MainFzViewController.super.executeJs(script);
                }
            }
        });
    }

    @Override
    protected void command(String cmd, JSONArray params) {
        if (cmd.equals(FBCONNECT)) {
            connectWithFacebook(params);
        } else {
            super.command(cmd, params);
        }
    }

    /**
     * params[0] is the JS callback name and params[1] is an array of permission strings. A missing
     * or wrongly typed element throws JSONException, which is logged, and no callback runs.
     */
    private void connectWithFacebook(final JSONArray params) {
        getFzView().runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    final String callback = params.getString(0);
                    JSONArray jsonPermissions = params.getJSONArray(1);
                    ArrayList<String> permissions =  new ArrayList<String>();
                    for (int i =0; i < jsonPermissions.length(); i++) {
                        permissions.add(jsonPermissions.getString(i));
                    }

                    AuthCallback authCallback = new AuthCallback() {
                        @Override public void onSuccess() {
                            // With callback "cb" this builds ;cb("TOKEN"); and the leading
                            // semicolon ends any preceding statement.
                            String js = ";" + callback + "(\"" + facebook.getAccessToken() + "\");";
                            executeJs(js);
                        }

                        @Override public void onError() {
                            String js = ";" + callback + "(null);";
                            executeJs(js);
                        }
                    };

                    // The context must be an Activity, or the cast throws.
                    Activity activity = (Activity)getContext();
                    facebook.authorize(activity, permissions, authCallback);
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unexpected json error", e);
                }
            }
        });
    }

    /**
     * Must be called from the hosting activity so the provider can finish authorization.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebook.onActivityResult((Activity)getContext(), requestCode, resultCode, data);
    }

    @Override
    public void onPageStarted(JSWebView engine, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView webView, String Url) {
        if (!"about:blank".equals(Url)) {
            // A pending cancel is completed here before the overlay is hidden.
            if ("file://android_assets/".equals(Url)) {
                if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                    onCancel();
                }
                //on empty url hide loading
                getFzView().getControllerLoading().hide();
            } else {
                // Registered again after each real page load so the page can call retry.
                getWebView().addJavascriptInterface(this, "FzClient");
                //scale the clans page to fit a 1024x768 layout
                try {
                    String path = new URI(Url).getPath();
                    if (path != null && path.startsWith(Constants.Location.PAGE_CLANS.toString())) { //clans page
                        Resources resources = getContext().getResources();
                        float screenScale = resources.getDisplayMetrics().density;

                        // With density 2.0 and a 1024 by 600 view, the width scale is 2.0 and the
                        // height scale is 2.56, so 2.56 is used.
                        float clanWidthScale = 1024.0F / getWebviewWidth() * screenScale;
                        float clanHeightScale = 768.0F / getWebviewHeight() * screenScale;
                        float scale = Math.max(clanWidthScale, clanHeightScale);
                        getFzView().getControllerMain().scaleWebView(scale);
                    }
                } catch (URISyntaxException e) {
                    logger.log(Level.WARNING, "Can't parse main view url", e);
                }
                // Only the first error-free finish on the current host is processed, and only to
                // complete a pending cancel; revealing waits for "main_view_ready".
                if (!errorOccured && currentUri != null && Url.contains(currentUri.getHost()) && !pageLoadFinishProcessed) {
                    pageLoadFinishProcessed = true;
                    if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                        onCancel();
                    }
                }
            }
        }
    }

    /**
     * The overlay is hidden in either branch. Any state other than NOT_CANCELLED goes to onCancel
     * instead of revealing.
     */
    private void onPageFinishedImpl() {
        if (cancelled == CancelledState.NOT_CANCELLED) {
            getFzView().runOnUiThread(new Runnable() {
                @Override public void run() {
                    getWebView().setVisibility(View.VISIBLE);
                    getWebView().requestLayout();
                    getWebView().requestFocus(View.FOCUS_DOWN);
                }
            });
        } else {
            onCancel();
        }
        getFzView().getControllerLoading().hide();
    }

    private void onCancel() {
        cancelled = CancelledState.CANCELLED_FZ_HIDDEN;
        closeFunzay();
    }

    @Override
    public void onErrorOccured(JSWebView webView, String failingUrl, int errorCode) {
        //processing only errors for current page, not for all requests
        if (failingUrl.contains(currentUri.getHost())) {
            if (cancelled == CancelledState.NOT_CANCELLED) {
                // Status 401 retries instead of showing an error page.
                if (errorCode == 401) {
                    retry();
                    return;
                }
                errorOccured = true;
                String errorText = errorCode == 2 ?
                        LocalizedStrings.get(1) : LocalizedStrings.get(2);
                showErrorPage(errorText);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Back is consumed only while the main view is visible, and is handed to the page's
        // HistoryBack.
        if (getWebView().getVisibility() == View.VISIBLE) {
            getWebView().executeJs("HistoryBack()");
            result = true;
        }
        return result;
    }

    /**
     * Also callable from page script. The service is restarted when it is absent, when it reports
     * not logged in, or when the query throws RemoteException. In that case the main view is
     * hidden and the overlay shows its current page again. Otherwise currentUri is reloaded in
     * place.
     */
    @Override
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void retry() {
        FzServiceInterface service = getFzView().getFzService();
        boolean startService = true;
        if (service != null) {
            try {
                if (service.isLoggedIn()) {
                    startService = false;
                }
            } catch (RemoteException e) {
                //ignore
            }
        }
        if (startService) {
            logger.log(Level.FINE, "retry with restart service");
            Context context = getFzView().getContext();
            context.startService(new Intent(context, FzService.class));

            getFzView().runOnUiThread(new Runnable() {
                @Override public void run() {
                    getFzView().getControllerMain().hideFunzai();
                }
            });
            getFzView().getControllerLoading().showPrevious();
        } else {
            logger.log(Level.FINE, "retry only reload");
            getFzView().runOnUiThread(new Runnable() {
                @Override public void run() {
                    errorOccured = false;
                    pageLoadFinishProcessed = false;
                    JSWebView webView = getWebView();
                    resumeWebView();
                    webView.loadUrlWithAjax(currentUri);
                    // Stays hidden until "main_view_ready" reveals it.
                    webView.setVisibility(View.INVISIBLE);
                }
            });
            getFzView().getControllerLoading().showPrevious();
        }
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewMain();
    }

    /**
     * Replaces the default FacebookProvider3 used by connectWithFacebook and onActivityResult.
     */
    void setFacebookProvider(FacebookAuthorizer facebook) {
        this.facebook = facebook;
    }
}
