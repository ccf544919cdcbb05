/*
 * Shows the game's help page in a WebView inside a dialog, loading help.html from the assets
 * folder named by a localized string resource. A WebViewClient sends links that carry the external
 * marker, and mailto links, to another app. The same client serves jpg and png asset requests from
 * the content service's expansion file and swaps in a generated message page when loading fails.
 * Each show call builds a new window on the UI thread, and nothing prevents several from being
 * open at once.
 */
package com.garsanex.android.island.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;

import org.cocos2d.nodes.CCDirector;

public class HelpWindow extends WindowDialog{

    public static void show(){
        
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			
			@Override
			public void run() {
				HelpWindow res = new HelpWindow();
			}
		});
        
    }  
    
    @Override
    public void createLandScapeDialog () {
        dialog().setContentView(R.layout.help_view);
        final WebView webview = (WebView)dialog().findViewById(R.id.webview);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the link itself; the marker is
                // removed from anywhere in the URL and the remainder is opened through
                // ACTION_VIEW.
                if (url.contains(EXTERNAL_LINK) || url.startsWith("mailto:")){
                	String url2 = url.replaceAll(EXTERNAL_LINK, "");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url2));
                    CCDirector.theApp.startActivity(intent);
                    // Returning false for every other URL lets the WebView load it normally.
                    return true;
                }
                
                return false;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// The failed page is replaced with a centered failLoadPage message built by
            	// getDefaultPage.
            	String encoding="utf-8";
            	String info = getDefaultPage();
            	webview.loadDataWithBaseURL(null, info, "text/html", encoding, null);
            	
            	Log.e("description", description);
            	Log.e("falingURL", failingUrl);
            }
            
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            	String assetPrefix  = "file:///android_asset/";
            	// Drops the asset prefix so the remaining relative path can be looked up in the
            	// expansion file.
            	String path = url.substring(assetPrefix.length());
            	
                try {
					// asset requests are served from the expansion file
					InputStream inputStream = ServiceLocator.getContentService().getExpansionFile().getInputStream(path);
					
					// Only jpg and png requests use the expansion-file stream; other requests, and
					// any failure to open the stream, fall through to the default WebView
					// handling.
					if (url.endsWith("jpg")||url.endsWith("png")) {
						return new WebResourceResponse("image/*", "base64", inputStream);	
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return super.shouldInterceptRequest(view, url);
			}

        });
        WebSettings ws = webview.getSettings();
        // Password saving, form data saving and zoom are all turned off for the help view.
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setSupportZoom(false);
        
        String localName="";
        // If the localized folder name cannot be read, the English folder "en" is used.
        try {
            localName = CCDirector.sharedDirector().getActivity().getString(R.string.localized_assets_folder);
        } catch (Exception e) {
            e.printStackTrace();
            localName = "en";
        }
        webview.loadUrl("file:///android_asset/"+ localName +"/help.html");
        
        Button closeButton = (Button)dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });
        
        dialog().show();
    }

    public HelpWindow(){
        createDialog();
    }
    
    private String getDefaultPage() {
    	String info = CCDirector.theApp.getString(R.string.failLoadPage);
		
    	StringBuilder html = new StringBuilder();
    	html.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    	html.append("<html>");
    	html.append("<body>");
    	html.append("<center>");
    	
    	html.append("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%25\" height=\"100%25\"><tr><td align=\"center\" valign=\"middle\">");
    	html.append("<span style=\"font-size:18.6667px;color:#A40C09;font-family:Arial" + "font-style:normal\">" + info + "</span>");
    	html.append("</td></tr></table>");
    	
    	html.append("</center>");
    	html.append("</body>");
    	html.append("</html>");
    	
		return html.toString();
	}
    /**
     * Marker text that flags a link in the help HTML as one to open in an outside app.
     */
    private static String EXTERNAL_LINK = "externalscheme";
}
