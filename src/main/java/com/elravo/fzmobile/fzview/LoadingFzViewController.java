package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.AjaxTemplate;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingFzViewController extends FzViewController implements WebViewListener {
    private static final String CLOSE_URI = "close://";
    private final Logger logger = Logger.getLogger("LoadingFzViewController");
    private static final String PREFERENCES_LOADING_TEMPLATE_KEY = "loadingSettings";
    private static final String JSON_TEMPLATE_KEY = "tpl";
    /**
     * Hash of the custom template now in the web view; 0 means the default template is loaded,
     * which is why the constructor starts it at 0.
     */
    private int htmlHash;

    public LoadingFzViewController(FzView view) {
        super(view);
        final String html = AjaxTemplate.getTemplate();
        htmlHash = 0;
        getWebView().setListener(this);
        //load and initialize default loading html
        getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        // Registered under "FzClient" so script in the template can call onLoadingClose.
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    /**
     * Settings are a JSON object keyed by location name. Its "tpl" entry names the preference that
     * holds the HTML, and every other key names a preference whose value fills "{{key}}". For
     * example, with {"L":{"tpl":"a","title":"b"}}, the HTML comes from preference a and
     * "{{title}}" is replaced by the value of preference b.
     */
    public void show(Constants.Location location) {
        String currentTemplate = null;
        String loadingMap = IoHelper.getProperty(getFzView().getContext(), PREFERENCES_LOADING_TEMPLATE_KEY, null);
        // The literal string "null" is treated like a missing setting.
        if (loadingMap != null && !loadingMap.equals("") && !loadingMap.equals("null")) {
            try {
                JSONObject jsonObject = new JSONObject(loadingMap);
                if (jsonObject.has(location.toString())) {
                    JSONObject tpls = jsonObject.getJSONObject(location.toString());
                    if (tpls.has(JSON_TEMPLATE_KEY)) {
                        final String templateKey = tpls.optString(JSON_TEMPLATE_KEY);
                        currentTemplate = IoHelper.getProperty(getFzView().getContext(), templateKey, null);
                        if (currentTemplate != null && !currentTemplate.equals("")) {
                            Iterator keys = tpls.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                if (!key.equals(JSON_TEMPLATE_KEY)) {
                                    final String value = tpls.optString(key);
                                    String valueProp = IoHelper.getProperty(getFzView().getContext(), value, null);
                                    final String placeHolder = "{{" + key + "}}";
                                    // A missing value preference removes the placeholder instead
                                    // of leaving "{{key}}" visible.
                                    currentTemplate = currentTemplate.replace(placeHolder, valueProp == null ? "" : valueProp);
                                }
                            }
                            if (currentTemplate.equals("")) {
                                currentTemplate = null;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "Exception occur on parsing loading map", e);
                // Malformed settings fall back to the default template.
                currentTemplate = null;
            }
        }

        String htmlToLoad = null;

        // With no custom template, reload only if a custom one is showing; otherwise null keeps
        // the default page that is already loaded.
        if (currentTemplate == null) { //if not use custom - use default
            if (htmlHash != 0) {
                htmlToLoad = AjaxTemplate.getTemplate();
                htmlHash = 0;
            }
        } else {
            //check for template already loaded
            int currentHtmlHash = currentTemplate.hashCode();
            // Calling show twice with the same settings gives equal hashes the second time, so
            // htmlToLoad stays null and the page is revealed without reloading.
            if (currentHtmlHash != htmlHash) {
                htmlToLoad = currentTemplate;
                htmlHash = currentHtmlHash;
            }
        }

        loadTemplateToWebView(htmlToLoad);
    }

    public void showPrevious() {
        loadTemplateToWebView(null);
    }

    /**
     * A null template means the current page is only made visible again, with no reload.
     */
    private void loadTemplateToWebView(final String template) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (template != null) {
                    // New HTML stays hidden behind the progress indicator until onPageFinished
                    // reveals it.
                    getWebView().setVisibility(View.INVISIBLE);
                    getWebView().loadDataWithBaseURL("", template, "text/html", "UTF-8", null);
                    getWebView().addJavascriptInterface(LoadingFzViewController.this, "FzClient");
                    getFzView().getProgressLoading().setVisibility(View.VISIBLE);
                } else {
                    getWebView().setVisibility(View.VISIBLE);
                    // The progress indicator stays visible over the default template and is hidden
                    // over a custom one.
                    getFzView().getProgressLoading().setVisibility(htmlHash == 0 ? View.VISIBLE : View.INVISIBLE);
                }
                getWrapper().setVisibility(View.VISIBLE);
                getWrapper().requestLayout();
                // Undoes the pause applied by hide.
                resumeWebView();
            }
        });
    }

    public boolean isShown() {
        return getWrapper().getVisibility() == View.VISIBLE;
    }

    public void hide() {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWrapper().setVisibility(View.INVISIBLE);
                getWrapper().requestLayout();
                pauseWebView();
            }
        });
    }

    /**
     * Cancels the main load before hiding, so main-view callbacks see the cancelled state.
     * Observers are notified after that. It may run off the UI thread, but hide posts its work to
     * the UI thread.
     */
    @JavascriptInterface
    public void onLoadingClose() {
        getFzView().getControllerMain().cancelLoading();
        hide();
        getFzView().getObservable().onHide();
        logger.log(Level.FINE, "onLoadingClose");
    }

    View getWrapper() {
        return getFzView().getLoadingWrapper();
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Back is consumed only while the overlay is visible.
        if (isShown()) {
            onLoadingClose();
            result = true;
        }
        return result;
    }

    @Override
    public void onPageFinished(JSWebView webView, String Url) {
        //show the loaded page after a short delay
        getWebView().postDelayed(new Runnable() {
             @Override
             public void run() {
                 getWebView().addJavascriptInterface(LoadingFzViewController.this, "FzClient");
                 getWebView().setVisibility(View.VISIBLE);
                 getFzView().getProgressLoading().setVisibility(htmlHash != 0 ? View.INVISIBLE : View.VISIBLE);
                 getWebView().requestLayout();
             }
        }, 200);
    }

    @Override
    public void onPageStarted(JSWebView webView, String url, Bitmap favicon) {
        // Navigation to this scheme from the template is treated as a close request.
        if (CLOSE_URI.equals(url)) {
            onLoadingClose();
        }
    }

    @Override
    public void onErrorOccured(JSWebView webView, String url, int errorCode) {
        // Shows the view even on failure so it is not left invisible.
        getWebView().setVisibility(View.VISIBLE);
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewLoading();
    }
}
