/*
 * Shows a confirm dialog built from the "showConfirm" action's title, text and two button labels.
 * Each button gets a callback only when its "action1" or "action2" entry is present, and that
 * callback opens a URL with a view intent. handle rebuilds urls, then runFirstAction and
 * runSecondAction each append one entry through addUrl, so the list positions follow the present
 * actions. The callbacks read those positions when clicked. An empty action string makes handle
 * return false before any dialog is shown.
 */
package com.garsanex.android.island.events;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowConfirmAction implements ActionDispatcher.ActionHandler
{
    @Override
    public String getActionName()
    {
        return "showConfirm";
    }
	
	/**
	 * Replaced on every handle call; callbacks read this field when they are clicked, so they see
	 * the list from the latest call on this instance.
	 */
	private ArrayList<Uri> urls;
	
	public void addUrl(String action, String param)
	{
		// Each call adds one entry: the URL for "openUrl" with a non-empty param, otherwise null, so
		// the callbacks find one entry per added action.
		Uri url = null;
		if (action.equals("openUrl") == true)
		{
			if (param != null && param.length()>0)
			{
				url = Uri.parse(param);
			}
			else if (action.equals("somethingElse") == true)
			{
			}
		}
		urls.add(url);
	}
	
	public void runFirstAction(HashMap<String,Object> action)
	{
		String action1 = (String)action.get("action1");
		String param1 = (String)action.get("param1");
		
		addUrl(action1, param1);
	}
	
	public void runSecondAction(HashMap<String,Object> action)
	{
		String action2 = (String)action.get("action2");
		String param2 = (String)action.get("param2");
		
		addUrl(action2, param2);
	}
	
    @Override
    public boolean handle(HashMap<String,Object> action)
    {
        String title = "title";
        String text = "text";
        String btn1Text = "text1";
        String btn2Text = "text2";
        
        // A non-String value throws here; the fields assigned before it keep their new values and
        // the rest keep their defaults. A missing key sets the field to null.
        try
        {
        	title = (String)action.get("title");
        	text = (String)action.get("text");
        	btn1Text = (String)action.get("text1");
            btn2Text = (String)action.get("text2");
        }
        catch (Exception ex)
        {
        	Log.e("ConfirmActParseErr",ex.toString());
        }
        
        String action1 = null;
        String action2 = null;
        
        urls = new ArrayList<Uri>();
        
        action1 = (String)action.get("action1");
        // A missing action leaves its button without a callback; only an empty string is treated
        // as an error.
        if (action1 != null)
        {
        	if (action1.equals("")==true)
        	{
        		Log.e("Error","ShowConfirmAction missing param: action1");
        		return false;
        	}
        	runFirstAction(action);
        }
        
        action2 = (String)action.get("action2");
        if (action2 != null)
        {
        	if (action2.equals("")==true)
        	{
        		Log.e("Error","ShowConfirmAction missing param: action2");
        		return false;
        	}
        	runSecondAction(action);
        }
                
        MessageDialog.Callback cbFirst = new MessageDialog.Callback()
        {
            @Override
            public void onClick()
            {
                Activity activity = org.cocos2d.h.c.h().b();
                Uri urlToOpen = null;
                
                if (urls != null)
                {
                	// The first action, when present, always adds entry 0; it is null for a non-URL action.
                	urlToOpen = (Uri) urls.get(0);
                }
                if (urlToOpen == null)
                {
                	return;
                }
                
                try
                {
                	// When no app can handle the URI, the exception is logged and the dialog is
                	// simply left.
                	activity.startActivity(new Intent(Intent.ACTION_VIEW, urlToOpen));
                }
                catch (ActivityNotFoundException ex)
                {
                	Log.e("ConfirmActErr",ex.toString());
                }
            }
        };
        
        MessageDialog.Callback cbSecond = new MessageDialog.Callback()
        {
            @Override
            public void onClick()
            {
                Activity activity = org.cocos2d.h.c.h().b();
                Uri urlToOpen = null;
                
                if (urls != null)
                {
                	// With a single entry, only the second action was added, so entry 0 is its own.
                	if (urls.size()==1)
                	{
                		urlToOpen = (Uri) urls.get(0);
                	}
                	else
                	{
                		urlToOpen = (Uri) urls.get(1);
                	}
                }
                if (urlToOpen == null)
                {
                	return;
                }
                
                try
                {
                	activity.startActivity(new Intent(Intent.ACTION_VIEW, urlToOpen));
                }
                catch (ActivityNotFoundException ex)
                {
                	Log.e("ConfirmActErr",ex.toString());
                }
            }
        };

        MessageDialog.show(title, text,
                btn1Text, action1 != null?cbFirst:null,
                btn2Text, action2 != null?cbSecond:null,
                null);
        
        return true;
    }
}
