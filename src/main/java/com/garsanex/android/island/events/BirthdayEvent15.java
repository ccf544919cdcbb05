/*
 * Runs the "birthday15" event with a pulsing badge on the pier building. The badge is shown at
 * status 0 and again on every "NotifyMapLoaded" notification until status 1 or 2 unregisters the
 * listener. Ending the event also removes the badge and takes away the resources listed under
 * "removeResources" in the event config. Arriving at the badge or calling refresh opens the reward
 * dialog with the seconds left until the event's end time; both are skipped while the game
 * controller is dirty. The conditions are the player's counts of four event resources.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.dialogs.EventRewardDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BirthdayEvent15 extends EventActionBase implements ConditionalEventHandler {
    public static HashMap<String, Object> birthdayConfig = (HashMap<String, Object>)GameConfig.getEvents().get("birthday15");
	/**
	 * Holds the listener registered at status 0 so that status 1 or 2 can remove the same instance
	 * from the event bus.
	 */
	private EventListener notifyListener;
    @Override
    public Object getConditions() {
        return buildResourceList();
    }

	public BirthdayEvent15(int eventId, HashMap<String, Object> options) {
		super(eventId, options);

        this.options.put("disableBuildingsButton", "false");
        this.options.put("disableResourcesButton", "false");
	}

	@Override
	public String getName2() {
		return "birthday15";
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
			
			// A new listener is created on each status 0 call, and its reference replaces the
			// stored one.
			notifyListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object param) {
                    activate();
                }};
			EventBus.getInstance().addListener(notifyListener);
			// Immediate call so the badge is tried without waiting for the next map load
			// notification.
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

	private void deactivate() {
		BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");
		if (pier != null)
			pier.removePierBadge();

		// When the config has no "removeResources" entry, nothing is taken. Otherwise the listed
		// names are handed to the resource manager's removeAllResources.
		if (getRemovedResources() != null)
			ServiceLocator.getUserProfile().getResourceManager().removeAllResources(getRemovedResources());
	}

    /**
     * Read from the static config on every call. The unchecked cast assumes the value, when
     * present, is a list of resource names.
     */
    private ArrayList<String> getRemovedResources() {
        return (ArrayList<String>)birthdayConfig.get("removeResources");
    }

    private void showPierBirthday() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");

        if(ServiceLocator.getGameController().isDirty())
            return;

        // The badge is added only for an existing pier whose getBaseCost returns false.
        if (pier != null && !pier.getBaseCost())
        {
            pier.addPierBadgeFlagged("pier_birthday.png", false, new ArrivalListener() {
                @Override
                public void onArrive() {

                    // Checked again on arrival because the dirty state can change after the badge
                    // was added.
                    if(ServiceLocator.getGameController().isDirty())
                        return;

                    long eventStart = CommonUtils.toLong(eventManager.getEvent(eventId).getStartTime()/1000);
                    long eventEnd = CommonUtils.toLong(eventManager.getEvent(eventId).getEndTime());
                    // Remaining time in seconds: the end time is compared against the current
                    // clock converted from milliseconds. For example, an end time of 5000 with a
                    // clock at 4,000,000 ms gives 5000 - 4000 = 1000. An end time already passed
                    // gives a negative length.
                    int eventLength = CommonUtils.toInt(eventEnd - System.currentTimeMillis() / 1000);

                    EventRewardDialog.show(eventLength, "birthday15");
                }

                @Override
                public void onLeave() {

                }
            });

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
		return "events/event_easter.png";
	}

	@Override
	public void refresh() {
		if(ServiceLocator.getGameController().isDirty())
			return;

        // Same remaining-seconds computation as on badge arrival, so both paths show the dialog
        // with the same length.
        long eventStart = CommonUtils.toLong(eventManager.getEvent(eventId).getStartTime()/1000);
        long eventEnd = CommonUtils.toLong(eventManager.getEvent(eventId).getEndTime());
        int eventLength = CommonUtils.toInt(eventEnd - System.currentTimeMillis() / 1000);

		EventRewardDialog.show(eventLength, "birthday15");
	}

    /**
     * Returns four maps in the listed order, each with type "resource", the resource name as
     * subtype and the player's current count.
     */
    public ArrayList<HashMap<String, Object>> buildResourceList() {
        ArrayList<HashMap<String, Object>> resources = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> resourceNames = new ArrayList<String>();
	        resourceNames.add("piece_of_pie");
	        resourceNames.add("birthday_ball");
	        resourceNames.add("dessert");
	        resourceNames.add("batch_box");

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
