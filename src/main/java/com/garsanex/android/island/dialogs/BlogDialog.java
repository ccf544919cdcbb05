/*
 * Shows a two-tab web window. Tab 0 loads a remote page whose query string carries the
 * installation id and device details, and tab 1 loads a bundled legal page picked by language.
 * show() allows only one window at a time through the static isOpen flag and defers construction
 * through c.h().f().post, and dismissal clears the flag. Failed loads are replaced with a
 * generated error page, and links carrying externalScheme or mailto: go to an external activity.
 * Tab clicks set tabIndex and then call loadPage, which reads it to choose the URL.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsanex.android.common.InstallationId;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.cocos2d.h.c;

public class BlogDialog
{
    final WebView webView;
    private static boolean isOpen = false;
    /**
     * Marker that routes a link out of the WebView; every occurrence is removed before the link is
     * opened.
     */
    private static String externalScheme = "externalscheme";

    public static void show()
    {
        if (isOpen)
            return;

        isOpen = true;

        c.h().f().post(new Runnable()
        {
            @Override
            public void run()
            {
                new BlogDialog();
            }
        });
    }

    /**
     * Builds an inline HTML page that centres the localized failLoadPage message in a full-size
     * table.
     */
    private static String buildErrorPage() {
        StringBuilder html = new StringBuilder();
        html.append("<table ");
        html.append("cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%25\" height=\"100%25\">");
        html.append("<tr><td align=\"center\" valign=\"middle\">");
        html.append("<span style=\"font-size:18.6667px;color:#A40C09;");
        html.append("font-family:Arial");
        html.append("font-style:normal\">");
        html.append(c.a.getString(R.string.failLoadPage)).append("</span>");
        html.append("</td></tr></table>");

        String errorPage = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        errorPage += ("<html><body><center>" + html.toString() + "</center></body></html>");

        return errorPage;
    }

    /**
     * Defaults to 0, so the first load and the initially checked radio button are both the blog
     * tab.
     */
    private int tabIndex;

    public BlogDialog()
    {
        final Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.blog_view);
        webView = (WebView) dialog.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String falingURL) {
                String errorPage = buildErrorPage();
                webView.loadDataWithBaseURL(null, errorPage, "text/html", "utf-8", null);
                Log.e("description", description);
                Log.e("falingURL", falingURL);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true keeps the WebView from navigating, and a missing handler is only
                // logged. Returning false lets the WebView load every other URL itself.
                if(url.contains(externalScheme) || url.startsWith("mailto:")) {
                    String clear = url.replaceAll(externalScheme, "");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clear));
                    try {
                        c.a.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("BlogWindow", "No activity for " + clear);
                    }
                    return true;
                }
                return false;
            }
        });
        // Each button's tag is its index in this array, so the tag matches both tabIndex and the
        // case numbers in loadPage.
        int[] ids = {R.id.RB01, R.id.RB02};
        WebSettings set = webView.getSettings();
        set.setSavePassword(false);
        set.setSaveFormData(false);
        set.setSupportZoom(false);

        for (int q = 0; q < ids.length; q++)
            dialog.findViewById(ids[q]).setTag(q);

        // The first page loads before the listeners are attached, using the default tabIndex.
        loadPage();

        View.OnClickListener tabListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundManager.playEffect(R.raw.mouse_click);
                int tag = (Integer) view.getTag();
                tabIndex = tag;
                loadPage();
            }
        };

        for (int q = 0; q < ids.length; q++)
            ((RadioButton) dialog.findViewById(ids[q])).setOnClickListener(tabListener);

        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.tabs);
        group.check(ids[tabIndex]);

        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                isOpen = false;
            }
        });


        dialog.show();
    }

    /**
     * Builds the blog URL from the installation id, encoded model, screen size such as
     * "1080x1920", encoded SDK level, language code, version code and version name. If a lookup or
     * encoding fails, the raw model or SDK level is kept, the version code is -1 or the version
     * name is empty.
     */
    private void loadPage()
    {
        StringBuilder buffer = new StringBuilder(200);

        buffer.append("http://blog.example/blog.php?");
        buffer.append(String.format("uniq=%s&", InstallationId.getGuid(c.h().b())));

        String model = Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            //ignore
        }

        WindowManager mgr = (WindowManager) c.h().b().getSystemService(Context.WINDOW_SERVICE);

        Display disp = mgr.getDefaultDisplay();
        int width = disp.getWidth();
        int height = disp.getHeight();

        String res = String.format("%dx%d", width, height);

        String sysver = Build.VERSION.SDK_INT + "";
        try {
            sysver = URLEncoder.encode(sysver, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            //ignore
        }

        String locale = Locale.getDefault().getLanguage();
        int ver = -1;
        try {
            ver = c.a.getPackageManager().getPackageInfo(c.a.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            //ignore
        }
        String verName = "";
        try {
            verName = c.a.getPackageManager().getPackageInfo(c.a.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            //ignore
        }

        buffer.append(String.format("model=%s&res=%s&sysver=%s&locale=%s&ver=%d&verName=%s", model, res, sysver, locale, ver, verName));

        Log.e("BlogWindow", buffer.toString());

        // A "ru" language picks the Russian asset folder, and every other language uses "en".
        String postfix = "en";
        String locale2 = Locale.getDefault().getLanguage();
        if (locale2.equals("ru"))
            postfix = "ru";

        String path;
        switch (tabIndex) {
            // blog tab
            case 0:
                path = buffer.toString();
                break;
            // legal page tab
            case 1:
                path = "file:///android_asset/" + postfix + "/index_legal.html";
                break;
            // Any unexpected tabIndex falls back to the legal page.
            default:
                path = "file:///android_asset/" + postfix + "/index_legal.html";
        }
        webView.loadUrl(path);
    }
}
