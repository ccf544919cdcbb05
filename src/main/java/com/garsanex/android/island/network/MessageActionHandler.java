/*
 * Handles the "showMessage" network action by showing an alert with the info's "title", "text" and
 * the "text1" button label, without a listener. It returns true once the alert is shown and false
 * if anything throws.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.AlertLayer;

import java.util.HashMap;

public class MessageActionHandler implements NetworkActionManager.NetworkActionHandler
{

	@Override
    public boolean processAction(HashMap<String,Object> info) {    	
    	try 
    	{    		
    		String title = (String) info.get("title");
    		String message = (String) info.get("text");
    		
    		AlertLayer.showAlert(title, message, (String)info.get("text1"), null);
    		return true;
    	} 
    	catch (Exception e)
    	{
    		return false;
    	}
    }

	@Override
	public String actionCanProcess() {
		return "showMessage";
	}
}
