/*
 * While a set-purchase event is active, it patches the shared map-object info with per-building
 * overrides from the "buildings" option. The overrides are applied on activation and again on
 * every "NotifyMapLoaded". On completion, expiry or removal, that info is reloaded to drop them
 * and both observers are removed. It also subscribes to "ActionBuildingBuy", whose handler only
 * casts the payload. The icon opens BuySetWindow with the title, text and building list, passing
 * this handler as the listener; its onClick cancels the event.
 */
package com.garsanex.android.island.network;

import android.view.View;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuySetWindow;
import com.garsanex.android.island.ui.InfoWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PurchaseSetEventHandler extends EventHandler implements EventHandlerInterface, View.OnClickListener {

	protected void finalize() throws Throwable {
		NotificationCenter.defaultCenter().removeObserver(mActionBuyObserver);
		super.finalize();
	}
	
	private NotificationObserver mActionBuyObserver;
	private NotificationObserver mIslandSwitchedObserver;
	
	public PurchaseSetEventHandler(int eventId, HashMap<String, Object> extra)
	{
		super(eventId, extra);
	}

	public static final String eventType = "purchaseSet";
	
	/**
	 * Each entry's "name" selects the building info to patch, and entries whose name has no info
	 * are skipped. Every key of the entry, "name" included, is added when the info lacks it. An
	 * existing key is replaced only when the new value has exactly the same class, so an Integer
	 * override replaces an Integer but not a Long or Double.
	 */
	private void overloadBuildings() 
	{
		ArrayList<HashMap<String, Object>> buildings; 
		try {
			// A "buildings" value that is not a list makes this cast throw, and the method then
			// changes nothing.
			buildings = (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		}
		catch (Exception e)
		{
			return;
		}
		if (buildings == null)
			return;
		
		Iterator<HashMap<String, Object>> iter = buildings.iterator();
		
		while(iter.hasNext())
		{
			HashMap<String, Object> bData = iter.next();
			
			String building = (String) bData.get("name");
			
			
			HashMap<String, Object> buildingData = ServiceLocator.getMapObjectInfo().info(building);
			
			if(buildingData == null)
				continue;
			
			Iterator<String> param = bData.keySet().iterator();
			
			while (param.hasNext())
			{
				String p = param.next();
				Object value = bData.get(p);
				
				if (buildingData.containsKey(p))
				{
					Object v = buildingData.get(p);
					if (value.getClass().equals(v.getClass()))
						buildingData.put(p, value);
				}
				else
					buildingData.put(p, value);
			}
		}
	}
	
	private void restoreBuildings()
	{
		// Overrides are undone by reloading the map-object info as a whole, not by restoring
		// individual keys.
		ServiceLocator.getMapObjectInfo().reloadData();
	}
	
	@Override
	public void setStatus(int status)
	{
		if (status == Event.EVENT_STATUS_ACTIVE)
		{
			mActionBuyObserver = new NotificationObserver("ActionBuildingBuy"){
				@Override
				public void onMessage(Object object,Object data)
				{
					onBuildingBuy(data);
				}
			};
			mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded")
			{
				@Override
				public void onMessage(Object object, Object data)
				{
					overloadBuildings();
				}
			};
			NotificationCenter.defaultCenter().addObserver(mActionBuyObserver);
			NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);
			// Applied immediately as well, since the observer only covers later map loads.
			overloadBuildings();
		}
		else if((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT))
		{
			restoreBuildings();
			NotificationCenter.defaultCenter().removeObserver(mActionBuyObserver);
			NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
		}
	}

	@Override
	public String iconName() {
		return "events/event_buildings_back_2.png";
	}
	
	@Override
	public void iconAction() {
		
		String title = (String)mOptions.get("title");
		String text = (String)mOptions.get("text");
		ArrayList<HashMap<String, Object>> buildings;
		try
		{
			// If the cast fails, the window is not shown at all.
			buildings = (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		}
		catch (Exception e)
		{
			return;
		}
		
		BuySetWindow.show(title, text, this, buildings);

	}

	public void action()
	{		
		// Reads the singular "building" option, not the "buildings" list used by the window.
		String building = (String)mOptions.get("building");

		if (building != null)
		{
			InfoWindow.show(building);
		}
	}

	public void onBuildingBuy(Object object)
	{
		Building building = (Building)object;
	}

	@Override
	public String type() {
		return eventType;
	}

	public void onClick(View v)
	{
		actionCancel();
	}

}
