/*
 * Shows an HTML page from the localized asset folder in a WebView dialog with OK and Close
 * buttons, and reports dismissal and button presses to an optional delegate. The three show
 * overloads share one static flag, so only one FAQ window opens at a time, and each posts
 * construction to the OpenGL view. Links that contain the external marker, and mailto links, are
 * stripped of the marker and handed to the system as a view intent, while other links load inside
 * the WebView. When a load fails, an inline page with a localized error text replaces the content.
 * actionClose clears the flag and discards the window, and it runs only once per window because of
 * its guard.
 */
package com.garsanex.android.island.ui.boss;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.garsanex.android.common.GameCounters;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class BossFaqWindow extends WindowDialog {

    /**
     * Shared by all show overloads; it is cleared in actionClose or initDialogFail.
     */
    private static boolean showed;
    /**
     * A marker substring in page links: a link that contains it is opened outside the app after
     * every occurrence is removed.
     */
    private static String EXTERNAL_LINK = "externalscheme";
    private Params mParams;

    /**
     * A null delegate is allowed; every delegate call below is guarded.
     */
    public static void show(final String _file, final BossFaqDelegate _delegate) {
        if (showed)
            return;

        showed = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new BossFaqWindow(_file, _delegate);
            }
        };
        CCDirector.sharedDirector().getOpenGLView().post(r);
    }

    public static void show(final String _file) {
        if (showed)
            return;

        showed = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new BossFaqWindow(_file, null);
            }
        };
        CCDirector.sharedDirector().getOpenGLView().post(r);
    }

    /**
     * Opens the default page, boss_faq.html.
     */
    public static void show() {
        if (showed)
            return;

        showed = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new BossFaqWindow("boss_faq.html", null);
            }
        };
        CCDirector.sharedDirector().getOpenGLView().post(r);
    }



    /**
     * Clears the flag when the dialog cannot be built, so later show calls are not blocked.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        String _file = mParams._fileName;
        final BossFaqDelegate _delegate = mParams._delegate;

        dialog().setContentView(R.layout.boss_faq_window);
        // Every dismissal reports onDismiss to the delegate before the window is released.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (_delegate != null)
                    _delegate.onDismiss();
                actionClose();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {

                                             // A cancel and a following dismiss can both reach
                                             // actionClose; the guard there makes the second call
                                             // do nothing.
                                             actionClose();
                                         }
                                     });

        Button btnOk = (Button) dialog().findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The window is dismissed before the delegate is told which button closed it.
                dialog().dismiss();
                if (_delegate != null) {
                    _delegate.onButtonOk();
                }
            }
        });

        Button btnClose = (Button) dialog().findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
                if (_delegate != null)
                    _delegate.onButtonClose();
            }
        });

        // The WebView must be looked up before prepareWebView, which configures it and loads the
        // page into it.
        mWebContentView = (WebView)dialog().findViewById(R.id.web_content);
        prepareWebView(_file);

        // Counts each opening under a key built from the file name, for example
        // faq_window_boss_faq.html_show.
        GameCounters.instance().addValue(1, "faq_window_" + _file +"_show");

        dialog().show();
    }

    public BossFaqWindow(String _fileName, BossFaqDelegate _delegate) {
        super();
        mParams = new Params(_fileName, _delegate);
        createDialog();
    }

    /**
     * Set in createLandScapeDialog and used by prepareWebView and by its error handler.
     */
    private WebView mWebContentView;

    private void prepareWebView(String _file) {

        mWebContentView.setWebViewClient(new WebViewClient() {

            String assetPrefix = "file:///android_asset/";

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

                // The failed page is replaced with the generated error page and no base URL.
                String errPage = getDefaultPage();
                mWebContentView.loadDataWithBaseURL(null, errPage, "text/html", "utf-8", null);

                Log.e("description", description);
                Log.e("falingURL",  failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // external and mail links are handed over to the system
                if (url.contains(EXTERNAL_LINK) || url.startsWith("mailto:")) {

                    // Every occurrence of the marker is removed and the rest is parsed as the
                    // intent data; returning true keeps the WebView from loading the link itself.
                    String _url = url.replaceAll(EXTERNAL_LINK, "");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(_url));
                    CCDirector.theApp.startActivity(intent);
                    return true;
                }

                // false lets the WebView load every other URL in place.
                return false;
            }
        });

        WebSettings settings = mWebContentView.getSettings();
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);

        // Falls back to "en" when the localized folder name cannot be read.
        String localizedResourceName = "en";

        try {
            localizedResourceName = CCDirector.sharedDirector().getActivity().getString(R.string.localized_assets_folder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The page path is the asset root plus the locale folder plus the file, so the default
        // case loads boss_faq.html from the en folder.
        String _url = "file:///android_asset/" + localizedResourceName +"/"+ _file;

        mWebContentView.loadUrl(_url);
    }

    /**
     * Puts the localized failLoadPage text into a centered one-cell table; errorMsg is inserted
     * without escaping.
     */
    private static String getDefaultPage() {
        String errorMsg = CCDirector.theApp.getString(R.string.failLoadPage);
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                "<html>" +
                "<body>" +
                "<center>" +
                "<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%25\" height=\"100%25\">" +
                "<tr><td align=\"center\" valign=\"middle\"><span style=\"font-size:18.6667px;color:#A40C09;font-family:Arial" +
                "font-style:normal\">" + errorMsg + "</span></td></tr>" +
                "</table>" +
                "</center>" +
                "</body>" +
                "</html>";
        return page;
    }

    /**
     * Runs only while the flag is set, so the window is discarded at most once per opening.
     */
    private void actionClose() {

        if (!showed)
            return;

        showed = false;
        discard();
    }

    /**
     * onDismiss fires on every dismissal, while onButtonOk and onButtonClose fire only from their
     * own buttons, after the dismiss call.
     */
    public interface BossFaqDelegate
    {
        public void onDismiss();

        public void onButtonOk();

        public void onButtonClose();
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them.
     */
    private class Params
    {
        public BossFaqDelegate _delegate;
        public String _fileName;

        public Params(String fileName, BossFaqDelegate delegate)
        {
            _delegate = delegate;
            _fileName = fileName;
        }
    }
}
