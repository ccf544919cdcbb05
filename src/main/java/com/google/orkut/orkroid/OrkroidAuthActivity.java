/*
 * Runs an OAuth sign-in inside a WebView and reports the outcome as the activity result. onCreate
 * shows a wait page and starts a background task that asks the a_2 object for the authorization
 * URL, which the WebView then loads. When a page's URL carries an oauth_verifier parameter, the
 * client stores it in the shared oauthVerifier field, shows an authorizing page and runs a second
 * task that submits it. Success finishes with RESULT_OK, and a caught q finishes with
 * RESULT_CANCELED and the exception in the "exception" extra.
 */
package com.google.orkut.orkroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.orkut.a.a.q;

public class OrkroidAuthActivity extends Activity {

    protected WebView webView;
    /**
     * Stays empty until a callback URL supplies a verifier, and is set on the UI thread before
     * SubmitVerifierTask reads it.
     */
    protected String oauthVerifier = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.loadData(
                "<html><body><br><br><br><div align='center'>Please wait...</div></body></html>",
                "text/html",
                "utf-8");
        new RequestAuthUrlTask().execute();

    }

    protected void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    protected void finishWithError(Exception e) {
        Intent data = new Intent();
        // Passing the exception as an extra relies on Throwable being Serializable.
        data.putExtra("exception", e);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    private class SubmitVerifierTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                com.google.orkut.orkroid.a_2.a().b(oauthVerifier);
            } catch (q e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Null means the submit call returned without throwing, and anything else is the
            // caught q.
            Exception e = (Exception) result;
            if (e == null) {
                finishWithSuccess();
            } else {
                finishWithError(e);
            }
        }
    }

    private class RequestAuthUrlTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                return com.google.orkut.orkroid.a_2.a().d();
            } catch (q e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task returns either the URL string or the caught exception, so the runtime type
            // picks the branch.
            if (result instanceof Exception) {
                finishWithError((Exception) result);
            } else {
                webView.loadUrl((String) result);
            }
        }
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself, so the callback page still
            // reaches onPageStarted.
            return false;
        }

        // Picks the OAuth verifier out of the callback URL and submits it
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            int verifierIndex = url.indexOf("oauth_verifier=");
            if (verifierIndex >= 0) {
                int verifierStart = verifierIndex + "oauth_verifier=".length();
                // For example, ...?oauth_verifier=ab%20c&x=1 yields ab%20c, and with no following
                // & the value runs to the end of the URL.
                int verifierEnd = url.indexOf("&", verifierStart);
                if (verifierEnd < 0) {
                    oauthVerifier = url.substring(verifierStart);
                } else {
                    oauthVerifier = url.substring(verifierStart, verifierEnd);
                }
                // Percent-escapes are decoded only after the value is cut out, so ab%20c becomes
                // ab c.
                oauthVerifier = Uri.decode(oauthVerifier);
                webView.loadData(
                        "<html><body><br><br><br><div align='center'>Authorizing " + TextUtils.htmlEncode(oauthVerifier) + "...</div></body></html>",
                        "text/html",
                        "utf-8");
                new SubmitVerifierTask().execute();
            }
        }
    }
}
