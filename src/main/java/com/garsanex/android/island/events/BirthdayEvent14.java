/*
 * Runs the "birthday14" event by putting a birthday badge on the pier building. Status 0 shows the
 * badge at once and registers a bus listener that shows it again on each "NotifyMapLoaded"
 * notification. Status 1 or 2 unregisters that listener and removes the badge. Arriving at the
 * badge, like refresh, opens the event progress dialog, and both are skipped while the game
 * controller is dirty. The conditions are the player's counts of four birthday resources.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.dialogs.EventProgressDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BirthdayEvent14 extends EventActionBase implements ConditionalEventHandler {
    public static HashMap<String, Object> birthdayConfig = (HashMap<String, Object>)GameConfig.getEvents().get("birthday14");
	/**
	 * Holds the listener registered at status 0 so the same instance can be removed at status 1 or
	 * 2. Each status 0 call creates a new instance and replaces this reference.
	 */
	private EventListener notifyListener;
    @Override
    public Object getConditions() {
        return buildResourceList();
    }

	public BirthdayEvent14(int eventId, HashMap<String, Object> options) {
		super(eventId, options);

        this.options.put("disableBuildingsButton", "false");
        this.options.put("disableResourcesButton", "false");
	}

	@Override
	public String getName2() {
		return "birthday14";
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void setStatus(int status)
	{
		if (status == 0)
		{
			Event event = eventManager.getEvent(eventId);
			if (event != null)
			{
			}
			
			// This listener is registered here; stopping removes it from the event
			// bus.
			notifyListener = new EventListener("NotifyMapLoaded") {
    			@Override
    			public void onEvent(Object sender, Object param) {
    				activate();
				    }};
			EventBus.getInstance().addListener(notifyListener);
			// Called directly as well as from the listener, so the badge is tried right away
			// rather than only after the next "NotifyMapLoaded" notification.
			activate();
			
		}
		else if (status == 1 || status == 2)
		{
			EventBus.getInstance().removeListener(notifyListener);
			deactivate();
		}
	}
	
	private void activate() {
		showPierBirthday();
	}

	/**
	 * Looks up the building with id "pier". When none is found, nothing is removed.
	 */
	private void deactivate() {
		BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");

		if (pier != null)
			pier.removePierBadge();
	}
    /**
     * The pier is looked up before the dirty check. The badge is added only for an existing pier
     * whose getBaseCost returns false, and never while the game controller is dirty.
     */
    private void showPierBirthday() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");

        if(ServiceLocator.getGameController().isDirty())
            return;

        if (pier != null && !pier.getBaseCost())
        {
            pier.addPierBadgeFlagged("pier_birthday.png", false, new ArrivalListener() {
                @Override
                public void onArrive() {

                    // Checked again at arrival time because the dirty state can change between
                    // adding the badge and reaching it.
                    if(ServiceLocator.getGameController().isDirty())
                        return;
                    
                    EventProgressDialog.show(eventManager.getEvent(eventId).getStartTime()/1000, eventManager.getEvent(eventId).getEndTime(), "birthday14", options);
                }

                @Override
                public void onLeave() {

                }
            });

            // The badge node is fetched after adding so the repeating animation goes on the pier's
            // current badge. With a null node, no animation runs.
            ClickableNode node = pier.getPierBadge();
            if(node != null)
            {
                // pulse the badge forever
                node.runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.80f, 0.65f), org.cocos2d.a.d.m.a(0.65f, 0.80f))));
            }
        }
    }

	
	@Override
	public String ignoreEvent() {
		return "events/event_birthday_basket.png";
	}

	@Override
	public void refresh() {
		if(ServiceLocator.getGameController().isDirty())
			return;
		
		EventProgressDialog.show(eventManager.getEvent(eventId).getStartTime()/1000, eventManager.getEvent(eventId).getEndTime(), "birthday14", options);	
	}

    /**
     * Returns four maps in the listed order, each with type "resource", the resource name as
     * subtype and the player's current count.
     */
    public ArrayList<HashMap<String, Object>> buildResourceList() {
        ArrayList<HashMap<String, Object>> resources = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> resourceNames = new ArrayList<String>();
        resourceNames.add("birthday_hat");
        resourceNames.add("birthday_horn");
        resourceNames.add("birthday_candy");
        resourceNames.add("birthday_candle");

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
