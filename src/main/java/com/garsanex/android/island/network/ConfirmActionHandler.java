/*
 * Handles the "showConfirm" network action by showing an alert with up to two buttons. Before the
 * alert is built, each button's action and parameter are processed in order. An "openUrl" action
 * with a non-empty parameter appends a parsed Uri to the shared uri list. button1UrlCount records
 * how many entries belong to button 1. Each listener then opens its own URL with an ACTION_VIEW
 * intent when clicked. A button whose action key is absent gets no listener, and an empty action
 * string makes the whole call return false without an alert.
 */
package com.garsanex.android.island.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.AlertLayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ConfirmActionHandler implements NetworkActionManager.NetworkActionHandler{
    @Override
    public boolean processAction(HashMap<String, Object> params) {
        // A missing key yields null, not the placeholder. The placeholders remain only for fields
        // not yet assigned when a cast throws part-way through.
        String title = "title", text = "text", button1Text = "text1", button2Text = "text2";
        try {
            title = (String)params.get("title");
            text = (String)params.get("text");
            button1Text = (String)params.get("text1");
            button2Text = (String)params.get("text2");
        } catch (Exception e) {
            Log.e("ConfirmActParseErr", e.toString());
        }
        // A fresh list per call makes URL indexes start at 0 for this alert.
        uri = new ArrayList<Uri>();

        String button1Action, button2Action;

        button1Action = (String)params.get("action1");
        if( button1Action != null ) {
            if( button1Action.equals("") ) {
                Log.e("Error", "ShowConfirmAction missing param: action1");
                return false;
            }
            onAction1(params);
        }

        // Is 0 or 1. For example, if both buttons use openUrl, the list is [u1, u2], the count is
        // 1, and button 2 reads index 1. If only button 2 has a URL, the list is [u2], the count
        // is 0, and button 2 reads index 0.
        final int button1UrlCount = uri.size();

        button2Action = (String)params.get("action2");
        if( button2Action != null ) {
            if( button2Action.equals("") ) {
                Log.e("Error", "ShowConfirmAction missing param: action2");
                return false;
            }
            onAction2(params);
        }

        AlertLayer.OnClickListener button1Listener = new AlertLayer.OnClickListener() {
            public void onClick() {
                Activity activity = CCDirector.sharedDirector().getActivity();
                Uri uriAction = null;
                // Button 1 takes the first URL collected, if its own action added one.
                if( uri != null && button1UrlCount > 0) {
                    uriAction = uri.get(0);
                }
                try {
                    // If the button added no URL, the intent carries null data. Only
                    // ActivityNotFoundException is caught and logged.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uriAction));
                } catch (ActivityNotFoundException e) {
                    Log.e("ConfirmActErr", e.toString());
                }
            }
        };

        AlertLayer.OnClickListener button2Listener = new AlertLayer.OnClickListener() {
            public void onClick() {
                Activity activity = CCDirector.sharedDirector().getActivity();
                Uri uriAction = null;
                if( uri != null && uri.size() > button1UrlCount) {
                    // Button 2 takes the URL added after button 1's, if its own action added one.
                    uriAction = uri.get(button1UrlCount);
                }
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uriAction));
                } catch (ActivityNotFoundException e) {
                    Log.e("ConfirmActErr", e.toString());
                }
            }
        };

        // A null listener is passed for any button whose action key was absent.
        AlertLayer.showAlert(title, text, button1Text, (button1Action != null)? button1Listener : null,
                button2Text, (button2Action != null)? button2Listener : null, null);

        return true;
    }

    /**
     * Filled by onAction while processAction runs; read by the button listeners when they are
     * clicked.
     */
    private ArrayList<Uri> uri;

    public void onAction1(HashMap<String, Object> dataToProcess) {
        String button1Action, button1Param;

        button1Action = (String)dataToProcess.get("action1");
        button1Param = (String)dataToProcess.get("param1");

        onAction(button1Action, button1Param);
    }

    public void onAction2(HashMap<String, Object> dataToProcess) {
        String button2Action, button2Param;

        button2Action = (String)dataToProcess.get("action2");
        button2Param = (String)dataToProcess.get("param2");

        onAction(button2Action, button2Param);
    }

    /**
     * processAction calls this only after checking that the action is non-null and non-empty. Only
     * "openUrl" with a non-empty parameter changes state; every other action name leaves the list
     * unchanged.
     */
    public void onAction(String buttonAction, String buttonParam) {
        if( buttonAction.equals("openUrl") ) {
            if( buttonParam != null && buttonParam.length() > 0 )
                uri.add(Uri.parse(buttonParam));
        } else if( buttonAction.equals("somethingElse") ) {
            // not implemented
        }
    }

    @Override
    public String actionCanProcess() {
        // The action name under which NetworkActionManager routes messages to this handler.
        return "showConfirm";
    }
}
