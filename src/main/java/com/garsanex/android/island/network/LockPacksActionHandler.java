/*
 * Handles the server's "lockPacks" action by removing each listed pack from the profile's content
 * manager, then announces the removal with a NotifyPackLock notification.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class LockPacksActionHandler implements NetworkActionManager.NetworkActionHandler
{
    @SuppressWarnings("unchecked")
	@Override
	public boolean processAction(HashMap<String, Object> action)
    {
    	ArrayList<String> packs = (ArrayList<String>)action.get("itemPacks");
    	for(String pack: packs)
    	{
    		ServiceLocator.getProfileState().contentManager().removePack(pack);
    	}

    	
        // The notification is posted only when at least one pack was listed. An empty list changes
        // nothing and posts nothing.
        if(packs.size() > 0)
        {
    	    NotificationCenter.defaultCenter().postNotification("NotifyPackLock", packs, null);
    	}
        
    	// The action is always reported as handled.
    	return true;
    }
    
    @Override
	public String actionCanProcess()
    {
    	return "lockPacks";
    }
}
