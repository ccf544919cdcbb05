/*
 * Loads a localized HTML help page from the app's assets into a WebView inside a dialog and
 * reports button presses and dismissal to an optional FaqListener. All three static entry points
 * share the opening flag to refuse a second dialog, and they build the dialog in a Runnable posted
 * through c.h().f(). Dismissal and cancellation both clear the flag. Links carrying the external
 * marker, and mailto links, are sent out as ACTION_VIEW intents. A load error replaces the page
 * with a generated message page.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.garsanex.android.common.CounterManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import org.cocos2d.h.c;

public class FaqDialog {
    private Dialog dialog;
    private WebView webView;
    /**
     * Shared by every entry point, so while any FAQ dialog is pending or open, a request for any
     * page is ignored until dismissal or cancel clears it.
     */
    private static boolean opening = false;

    /**
     * Any URL containing this marker has every occurrence removed before it is opened outside the
     * web view.
     */
    private static String externalScheme = "externalscheme";



    public static void showPage(final String page, final FaqListener listener) {
        if (opening)
            return;
        opening = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new FaqDialog(page, listener);
            }
        });
    }

    public static void showPage(final String page) {
        if (opening)
            return;
        opening = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new FaqDialog(page, null);
            }
        });
    }

    public static void showBossFaq() {
        if (opening)
            return;
        opening = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new FaqDialog("boss_faq.html", null);
            }
        });
    }


    /**
     * onDismiss2 runs on every dismissal, including those started by the OK and close buttons,
     * which also call onConfirm or onClose respectively.
     */
    public FaqDialog(String page, final FaqListener listener) {
    	Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.boss_faq_window);

        dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
                clearOpening();
                if (listener != null)
                    listener.onDismiss2();
			}
		});

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing the flag here as well as on dismiss is harmless, since clearOpening
                // only sets it to false.
                clearOpening();
            }
        });

        Button okBtn = (Button)dialog.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				SoundManager.playEffect(R.raw.mouse_click);
				dialog.dismiss();
                if (listener != null)
                    listener.onConfirm();
			}
		});

        Button closeBtn = (Button)dialog.findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
                if (listener != null)
                    listener.onClose();
            }
        });
        
        webView = (WebView) dialog.findViewById(R.id.web_content);

        
        loadPage(page);

        // Count how many times content was shown
        CounterManager.getInstance().add(1L, "faq_window_" + page + "_show");
        
        dialog.show();
    }
    
    private void loadPage(String page) {
        webView.setWebViewClient(new WebViewClient() {

            private String assetBase = "file:///android_asset/";

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	String errorPage = buildErrorPage();            	
            	// The generated error page replaces the failed content in the same web view. The
            	// description and failing URL are only logged.
            	webView.loadDataWithBaseURL(null, errorPage, "text/html", "utf-8", null);
            	Log.e("description", description);
            	Log.e("falingURL", failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                // Links marked with the external scheme or mailto: are opened outside the web view
                if (url.contains(externalScheme) || url.startsWith("mailto:")) {
                    url = url.replaceAll(externalScheme, "");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    c.a.startActivity(intent);
                    handled = true;
                }
                // Returning false for every other URL lets the web view load it itself, so
                // ordinary asset links stay inside the dialog.
                return handled;
            }
        });
        
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);

        String locPath = "en";
        try {
            locPath = c.h().b().getString(R.string.localized_assets_folder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	String url = "file:///android_asset/" + locPath + "/" + page;
    	
        webView.loadUrl(url);

    }
    
    /**
     * The first builder opens a table row and cell and puts the localized failure text inside. The
     * outer builder wraps that fragment in an HTML body and appends the closing cell, row and
     * table tags.
     */
    private static String buildErrorPage() {	
    	StringBuilder strBuf = new StringBuilder();    	
    	strBuf.append("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%25\" height=\"100%25\"><tr><td align=\"center\" valign=\"middle\">");
    	strBuf.append("<span style=\"font-size:18.6667px;color:#A40C09;font-family:Arialfont-style:normal\">");
    	strBuf.append(c.a.getString(R.string.failLoadPage)).append("</span>");
    	String htmlTable = strBuf.toString();
    	
    	strBuf = new StringBuilder();
    	String xmlPreamble = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";    	
    	strBuf.append(xmlPreamble);
    	strBuf.append("<html><body><center>");
    	strBuf.append(htmlTable);
    	strBuf.append("</td></tr></table>");
    	strBuf.append("</center></body></html>");
    	
    	String errorPage = strBuf.toString();
    	return errorPage;
    }

    private void clearOpening() {
        opening = false;
    }

    /**
     * Callbacks are optional. Every call site checks for null first, and the entry points without
     * a listener argument pass null.
     */
    public interface FaqListener {
        void onConfirm();
        void onClose();
        void onDismiss2();
    }
}
