/*
 * Drives a "buy this building" offer event. When the event turns active, it subscribes to the
 * "ActionBuildingBuy" notification. Any bought building whose name matches the offer's "building"
 * option adds one to the "count_buy_building_offer" achievement counter and calls takeLifeEvent.
 * Tapping the event icon opens a PurchaseBuildingEventWindow whose main button leads back through
 * onClick to action, while its other listener calls actionCancel. Completing, expiring or removing
 * the event unsubscribes the observer.
 */
package com.garsanex.android.island.network;

import android.view.View;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.PurchaseBuildingEventWindow;
import com.garsanex.android.island.ui.ResourcesInfoPanel;

import java.util.HashMap;

public class PurchaseBuildingEventHandler extends EventHandler implements EventHandlerInterface, View.OnClickListener {

	/**
	 * Unregisters the buy observer again when the object is collected, alongside the removal done
	 * in setStatus.
	 */
	protected void finalize() throws Throwable {
		NotificationCenter.defaultCenter().removeObserver(mActionBuyObserver);
		super.finalize();
	}
	
	private NotificationObserver mActionBuyObserver;
	
	public PurchaseBuildingEventHandler(int eventId, HashMap<String, Object> extra)
	{
		super(eventId, extra);
	}

	public static final String eventType = "purchaseBuilding";

	@Override
	public void setStatus(int status)
	{
		// Only the active status and the three closing statuses are handled; any other status
		// leaves the subscription as it is.
		if (status == Event.EVENT_STATUS_ACTIVE)
		{
			// A new observer replaces the field on every active status; the notification's data
			// payload is the bought building.
			mActionBuyObserver = new NotificationObserver("ActionBuildingBuy"){
				@Override
				public void onMessage(Object object,Object data)
				{
					onBuildingBuy(data);
				}
			};
			NotificationCenter.defaultCenter().addObserver(mActionBuyObserver);
		}
		else if((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT))
		{
			NotificationCenter.defaultCenter().removeObserver(mActionBuyObserver);
		}
	}

	@Override
	public String iconName() {
		return "events/event_buildings_back.png";
	}
	
	@Override
	public void iconAction() {
		// Passing this makes the window's main button call onClick and so action, while the
		// anonymous listener cancels the event instead.
		PurchaseBuildingEventWindow.show((String)mOptions.get("title"),(String)mOptions.get("text"),(String)mOptions.get("building"), this, new View.OnClickListener()
					{
						public void onClick(View v) {
							actionCancel();
						}
					});

	}

	public void action()
	{
		callBuy();
	}

	private void callBuy()
	{
		String building = (String)mOptions.get("building");

		if (building != null)
		{
			HashMap<String, Object> buildingData = ServiceLocator.getMapObjectInfo().info(building);
			// Buildings whose info lists a non-empty "resources" map open ResourcesInfoPanel.
			// Otherwise InfoWindow opens, unless InAppPiasterBuildingEventHandler.checkInAppEvent
			// returns true for the building.
			if (buildingData.get("resources") != null && ((HashMap<String, Integer>)buildingData.get("resources")).size() > 0)
			{
				ResourcesInfoPanel.show(building);
			}
			else if (!InAppPiasterBuildingEventHandler.checkInAppEvent(building))
			{
				InfoWindow.show(building);
			}
		}
	}

	public void onBuildingBuy(Object object)
	{
		Building building = (Building)object;
		if (building != null)
		{
			String building_name = (String)mOptions.get("building");

			if(building_name != null)
			{
				// Matching is by name only, so buying any instance of the offered building counts.
				if(building.name().equals(building_name))
				{
					AchievementsLogic.sharedLogic().addValue(1, "count_buy_building_offer");
					takeLifeEvent();
				}
			}
		}

	}

	@Override
	public String type() {
		return eventType;
	}

	public void onClick(View v)
	{
		action();
	}

}
