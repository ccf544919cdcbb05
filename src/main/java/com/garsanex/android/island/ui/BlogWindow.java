/*
 * Shows a dialog with two radio tabs above a WebView. Tab 0 loads a remote page whose query string
 * carries the installation id, device model, screen size, SDK level, language and app version; tab
 * 1 loads a bundled legal page in Russian or English. A static showed flag stops a second window
 * from being queued: show sets it, and it is cleared when dialog creation fails or the dialog is
 * dismissed. createLandScapeDialog builds the views, wires the tab listeners and calls update,
 * which picks the URL from activeTab and loads it.
 */
package com.garsanex.android.island.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsanex.android.common.InstallationId;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.cocos2d.nodes.CCDirector;

public class BlogWindow extends WindowDialog {
    /**
     * Index of the selected tab: 0 for the remote page, 1 for the local legal page. It starts at 0
     * for each new window and is changed only by tab clicks.
     */
    private int activeTab;
    WebView mWebview;
    /**
     * Static, so all instances share it. It is true from show() until dismiss or initDialogFail,
     * and show() ignores every call made while it is true.
     */
    private static boolean showed = false;
    private static final String URL_ANDROID = "https://portal.example/blog.php?";
    private static final String URL_AMAZON = "http://store-portal.example/blog.php?";
    /**
     * Base address for tab 0. It ends with '?', so update can append the parameters directly.
     */
    private static final String URL = URL_ANDROID;
    /**
     * Marker substring. A link that contains it is opened outside the WebView after every copy of
     * the marker is removed.
     */
    private static String EXTERNAL_LINK = "externalscheme";

    /**
     * Builds an inline HTML page that centres the localized load-failure string. It is shown in
     * place of any page the WebView fails to load.
     */
    private static String getDefaultPage(){
        String loadPage = CCDirector.theApp.getString(R.string.failLoadPage);
        String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                "<html>" +
                "<body>" +
                "<center>" +
                    "<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%25\" height=\"100%25\"><tr><td align=\"center\" valign=\"middle\"><span style=\"font-size:18.6667px;color:#A40C09;font-family:Arialfont-style:normal\">" +
                    loadPage +
                    "</span></td></tr></table>" +
                "</center>" +
                "</body>" +
                "</html>";
        return html;
    }

    /**
     * The flag is set before posting, so a second call made before the posted runnable runs is
     * also ignored. View.post runs the creation on the UI thread.
     */
    public static void show() {
        if (showed) {
            return;
        }

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new BlogWindow();
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Clearing the flag lets show() try again; if it stayed set, a failed creation would block
        // every later show.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.blog_view);

        mWebview  = (WebView)dialog().findViewById(R.id.webview);

        class SimpleWebViewClient extends WebViewClient {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // On a load error the content is replaced with the fallback page, loaded with no
                // base URL.
                String html = getDefaultPage();
                mWebview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                Log.e("description", description);
                Log.e("falingURL", failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link containing the marker, or any mailto link, is handed to the system as an
                // ACTION_VIEW intent. Returning true stops the WebView from loading it; false lets
                // ordinary links load inside the window.
                if(url.contains(EXTERNAL_LINK) || url.startsWith("mailto:"))
                {
                    // replaceAll treats the marker as a regular expression. It holds only letters,
                    // so it matches literally. A mailto link without the marker passes through
                    // unchanged.
                    url = url.replaceAll(EXTERNAL_LINK, "");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        CCDirector.theApp.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // If no app can handle the link it is only logged. The method still
                        // returns true, so the WebView does not load it either.
                        Log.e("BlogWindow", "No activity for " + url);
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        mWebview.setWebViewClient(new SimpleWebViewClient());
        // Radio button ids, where the array index equals the tab number.
        int[] ids = {
                R.id.RB01,
                R.id.RB02
        };

        WebSettings settings = mWebview.getSettings();

        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);

        // Each button is tagged with its index, so the shared listener can read the tab number
        // from the clicked view.
        for (int i = 0; i < 2; i++) {
            View v = dialog().findViewById(ids[i]);
            v.setTag(i);
        }

        // Loads the page for the current tab before the dialog is shown.
        update();

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);

                int which = (Integer) v.getTag();
                activeTab = which;
                update();
            }
        };

        for (int i = 0; i < 2; i++) {
            RadioButton rb = (RadioButton) dialog().findViewById(ids[i]);
            rb.setOnClickListener(listener);
        }

        RadioGroup rg = (RadioGroup) dialog().findViewById(R.id.tabs);
        // Checks the radio button that matches activeTab so the selection agrees with the loaded
        // page.
        rg.check(ids[activeTab]);

        Button close = (Button)dialog().findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Resetting the flag on dismiss lets a later show() open a new window.
                showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        dialog().show();
    }

    public BlogWindow() {
        createDialog();
    }

    @SuppressWarnings("deprecation")
	private void update() {
        StringBuilder sb = new StringBuilder(200);
        sb.append(URL);

        // The trailing '&' lets the next parameter be appended directly.
        sb.append(String.format("uniq=%s&", InstallationId.getGuid(CCDirector.sharedDirector().getActivity())));

        String model = android.os.Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            //do nothing
        }

        // getWidth and getHeight are deprecated, which is why the method suppresses deprecation
        // warnings.
        android.view.Display display = ((android.view.WindowManager) CCDirector.sharedDirector().getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        String res = String.format("%dx%d", screenWidth, screenHeight);
        String sysver = "";
        // The SDK level is turned into a string of digits, which URL encoding leaves unchanged.
        sysver += android.os.Build.VERSION.SDK_INT;
        try {
            sysver = URLEncoder.encode(sysver, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            //do nothing
        }

        String locale = Locale.getDefault().getLanguage();

        int versionCode  = -1;
        try {
            versionCode = CCDirector.theApp.getPackageManager().getPackageInfo(CCDirector.theApp.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException nnfe){
            //do nothing
        }

        String versionName = "";
        try {
            versionName = CCDirector.theApp.getPackageManager().getPackageInfo(CCDirector.theApp.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException nnfe){
            //do nothing
        }

        sb.append(String.format("model=%s&res=%s&sysver=%s&locale=%s&ver=%d&verName=%s", model, res, sysver, locale, versionCode, versionName));

        Log.e("BlogWindow", sb.toString());

        String currLang = Locale.getDefault().getLanguage();
        // Only Russian keeps its own folder; any other language, for example "de", falls back to
        // "en".
        if(!currLang.equals("ru"))
        {
            currLang = "en";
        }

        String url;
        switch(activeTab){
            case 0:
                url = sb.toString();
                break;
            case 1:
                url = "file:///android_asset/"+ currLang +"/index_legal.html";
                break;
            // Any tab value other than 0 or 1 also shows the legal page.
            default:
                url = "file:///android_asset/"+ currLang +"/index_legal.html";
                break;
        }

		mWebview.loadUrl(url);
    }
}
