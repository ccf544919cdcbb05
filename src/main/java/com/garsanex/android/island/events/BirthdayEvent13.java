/*
 * Handles the "birthday13" event. The constructor enables the buildings and resources buttons in
 * the event options. The conditions are the player's counts of four birthday resources. A refresh
 * opens the progress dialog unless the game controller reports a dirty state, and status changes
 * have no effect.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.dialogs.EventProgressDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BirthdayEvent13 extends EventActionBase implements ConditionalEventHandler {
    /**
     * Read once, when the class is initialised, from the "birthday13" entry of the game config
     * events map. The cast assumes that entry is a string-keyed map.
     */
    public static HashMap<String, Object> birthdayConfig = (HashMap<String, Object>)GameConfig.getEvents().get("birthday13");

    @Override
    public Object getConditions() {
        return buildResourceList();
    }
	public BirthdayEvent13(int eventId, HashMap<String, Object> options) {
		super(eventId, options);

        this.options.put("disableBuildingsButton", "false");
        this.options.put("disableResourcesButton", "false");
	}

	@Override
	public String getName2() {
		return "birthday13";
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void setStatus(int status) {
	}
	
	@Override
	public String ignoreEvent() {
		return "events/event_birthday_basket.png";
	}

	@Override
	public void refresh() {
		// Returning early while the game controller is dirty means that refresh call shows
		// nothing.
		if(ServiceLocator.getGameController().isDirty())
			return;
		
		EventProgressDialog.show(eventManager.getEvent(eventId).getStartTime()/1000, eventManager.getEvent(eventId).getEndTime(), "birthday13", options);	
	}

    /**
     * Builds one map per resource, in the listed order. Each map holds type "resource", the
     * resource name as subtype, and the current count from the profile's resource manager, so the
     * list always has four entries.
     */
    public ArrayList<HashMap<String, Object>> buildResourceList() {
        ArrayList<HashMap<String, Object>> resources = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> resourceNames = new ArrayList<String>();
	        resourceNames.add("post_card");
	        resourceNames.add("birthday_confetti");
	        resourceNames.add("birthday_hat");
	        resourceNames.add("birthday_horn");
	    
        ResourceManager resManager = ServiceLocator.getUserProfile().getResourceManager();
        for (String resourceName : resourceNames) {
            HashMap<String, Object> resource = new HashMap<String, Object>();
            resource.put("type", "resource");
            resource.put("subtype", resourceName);
            resource.put("current", resManager.getResourceCount(resourceName));
            resources.add(resource);
        }

        return resources;
    }	
}
