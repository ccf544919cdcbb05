/*
 * Discounts building prices in the shared map object info while the event is active and restores
 * them when it ends. The options hold a "buildings" list whose entries give a building name, a
 * discount percent and optionally "maxcount" and "taken". On activation the handler applies the
 * discounts, applies them again on every map load, and listens for building purchases. A purchase
 * counts down "maxcount"; when the count is used up, the price is restored and the entry is
 * dropped, and an empty list completes the event. When the event finishes, every listed building
 * is restored and both observers are removed.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ManyBuildingsEventWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class ManyBuildingsPackEventHandler extends EventHandler implements EventHandlerInterface	{
	
    public final static String eventType = "manyBuildingsPack";
    
	public ManyBuildingsPackEventHandler(int eventId,
			HashMap<String, Object> options) {
		super(eventId, options);
	}
	
	
	/**
	 * For each listed building found in map object info, first undoes any earlier discount so that
	 * reapplying on each map load never compounds. Then it replaces money1 (or money2 when money1
	 * is missing or 0) with the rounded discounted price and stores origPrice, priceType 1 or 2,
	 * and the discount. Example: money1 600 with discount 25 gives round(600 × 0.75) = 450.
	 */
	@SuppressWarnings("unchecked")
	private void overloadBuildings()
	{
		ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		
		for (HashMap<String, Object> buildingInfo : buildings)
		{
			String buildingName = (String) buildingInfo.get("building");
			
			HashMap<String, Object> building = ServiceLocator.getMapObjectInfo().info(buildingName);
			
			if (building == null)
				continue;
			
			if (building.containsKey("discount"))
				restoreBuilding(buildingName);
			int discount = 0;
			// An absent discount, or one of another type, stays 0 and still marks the building as
			// discounted at full price; a non-numeric string throws.
			Object obj = buildingInfo.get("discount");
			if (obj instanceof String)
				discount = Integer.parseInt((String)obj);
			else if (obj instanceof Integer)
				discount = ((Integer)obj).intValue();
			// Discounts above 100 are skipped so a price never goes below zero.
			if (discount > 100)
				continue;
			
			int purchasePrice = 0;
			int type = 0;
			Integer origPrice = (Integer) building.get("money1");
			if (origPrice != null && origPrice != 0)
			{
				purchasePrice = (int) Math.round(origPrice * (1.0 - discount/100.0));
				building.put("origPrice", origPrice);
				building.put("money1", purchasePrice);
				type = 1;
			}
			else if ((origPrice =  (Integer) building.get("money2")) != null)
			{
				purchasePrice = (int) Math.round(origPrice * (1.0 - discount/100.0));
				building.put("origPrice", origPrice);
				building.put("money2", purchasePrice);
				type = 2;
			}
			else
			{
				// Buildings with neither price field are left unchanged.
				continue;
			}
			
			building.put("priceType", type);
			building.put("discount", discount);
		}
		
	}
	
	/**
	 * If the "buildings" value is not a list, the cast throws and the method returns without
	 * restoring anything.
	 */
	@SuppressWarnings("unchecked")
	private void restoreBuildings()
	{
		ArrayList<HashMap<String, Object>> buildings = null;
		try {
			buildings = (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		} catch (Exception e) {
			return;
		}
		
		for (HashMap<String, Object> buildingInfo : buildings)
		{
			String buildingName = (String) buildingInfo.get("building");
			restoreBuilding(buildingName);
		}
	}
	
	/**
	 * Writes origPrice back to money1 when priceType is 1 and to money2 for any other priceType.
	 * Without a priceType it uses money1 if that is nonzero. It then removes the three bookkeeping
	 * keys, and it has no effect when no origPrice is stored.
	 */
	private void restoreBuilding(String buildingName)
	{
		HashMap<String, Object> building = ServiceLocator.getMapObjectInfo().info(buildingName);
		if (building == null)
			return;
		
		Integer origPrice = (Integer) building.get("origPrice");
		if (origPrice == null)
			return;
		
		Integer money1 = (Integer) building.get("money1");
		Integer type = (Integer) building.get("priceType");
		if (type != null)
		{
			if (type == 1)
				building.put("money1", origPrice);
			else
				building.put("money2", origPrice);
		}
		else
		{
			if (money1 != null && money1 != 0)
				building.put("money1", origPrice);
			else
				building.put("money2", origPrice);
		}
		building.remove("origPrice");
		building.remove("discount");
		building.remove("priceType");		
	}

	/**
	 * Receives the Building from the "ActionBuildingBuy" notification and checks only the first
	 * entry with its name. Entries without "maxcount" never leave the list. Example: a maxcount of
	 * 2 is stored as 1 after the first purchase; the second purchase computes 0, so the price is
	 * restored and the entry removed.
	 */
	@SuppressWarnings("unchecked")
	private void onBuildingBuy(Object param) {
		Building building = (Building)param;
		if (building == null)
			return;
		
		ArrayList<HashMap<String, Object>> buildings = null;
		try {
			buildings = (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		} catch (Exception e) {
			return;
		}
		
		HashMap<String, Object> saleBuilding = null;
		for (HashMap<String, Object> buildingInfo : buildings)
		{
			String buildingName = (String) buildingInfo.get("building");
			if (!buildingName.equals(building.name()))
				continue;
			
			
			if (buildingInfo.containsKey("maxcount"))
			{
				int maxcount = (Integer) buildingInfo.get("maxcount") - 1;
				if (maxcount > 0)
				{
					buildingInfo.put("maxcount", maxcount);
				}
				else
				{
					restoreBuilding(buildingName);
					saleBuilding = buildingInfo;
				}
			}
			break;
		}
		
		// The entry is removed after the loop so the list is not changed while it is being
		// iterated.
		if (saleBuilding != null)
		{
			buildings.remove(saleBuilding);
			if (buildings.size() == 0)
				completeEvent();
		}
	}
	
	/**
	 * Both observers are kept so the same instances can be removed when the event finishes.
	 */
	private NotificationObserver mActionBuyObserver;
	private NotificationObserver mIslandSwitchedObserver;
	@Override
	public void setStatus(int status) {
		// event started
		if (status==Event.EVENT_STATUS_ACTIVE)
		{
			mActionBuyObserver = new NotificationObserver("ActionBuildingBuy") {
				
				@Override
				public void onMessage(Object sender, Object param) {
					onBuildingBuy(param);
				}
			};
			
			mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
				
				@Override
				public void onMessage(Object sender, Object param) {
					overloadBuildings();
				}
			};
			
			NotificationCenter.defaultCenter().addObserver(mActionBuyObserver);
			NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);
			
			overloadBuildings();
		}
		// event finished
		else if (status==Event.EVENT_STATUS_COMPLETED || status==Event.EVENT_STATUS_EXPIRED || status==Event.EVENT_STATUS_REMOVE_OLD_EVENT)
		{
			restoreBuildings();
			NotificationCenter.defaultCenter().removeObserver(mActionBuyObserver);
			NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
		}
	}

	@Override
	public void iconAction() {
		ManyBuildingsEventWindow.show((long) (mManager.event(mEventId).timeEnd()-TimeSource.timeStatic()), mOptions);
	}
	
	public boolean isLastAwardTaken()
	{
		return AndroidHelpers.getBooleanValue(mOptions.get("lastAwardTaken"));
	}
	
	public void setLastAwardTaken(boolean taken)
	{
		mOptions.put("lastAwardTaken", taken);
	}
	
	/**
	 * Matches entries through String.valueOf of their name and returns false when none matches,
	 * including entries already removed by onBuildingBuy.
	 */
	@SuppressWarnings("unchecked")
	public boolean isFreeAwardBuildingTaken(String building)
	{
		ArrayList<HashMap<String, Object>> buildings =  (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		for (HashMap<String, Object> buildingInfo : buildings)
		{
			if (String.valueOf(buildingInfo.get("building")).equals(building))
			{
				return AndroidHelpers.getBooleanValue(buildingInfo.get("taken"));
			}
		}
		
		return false;
	}
	
	/**
	 * Returns whether a matching entry was found and updated in the options list.
	 */
	@SuppressWarnings("unchecked")
	public boolean setFreeAwardBuildingTaken(String building, Boolean value)
	{
		ArrayList<HashMap<String, Object>> buildings =  (ArrayList<HashMap<String, Object>>) mOptions.get("buildings");
		for (HashMap<String, Object> buildingInfo : buildings)
		{
			if (String.valueOf(buildingInfo.get("building")).equals(building))
			{
				buildingInfo.put("taken", value);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String iconName() {
		return "events/event9.png";
	}
	
	@Override
	public String type()
	{
		return eventType; 
	}
}
