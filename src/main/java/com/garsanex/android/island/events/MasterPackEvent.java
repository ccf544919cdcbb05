/*
 * Runs a pack event whose options list building entries, each with a "name" and an "inapp" product
 * id. On first construction it marks as rejected each entry whose building info is missing or
 * whose placed-plus-logged count has reached its max, and it records whether all were rejected.
 * Status 0 registers a purchase observer. It also stores, in the game controller's data keyed by
 * product id, a one-building prize and a shared alert window for each entry that is not rejected.
 * Purchases mark entries bought and remove their data.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.billing.PurchaseManager2.PurchaseObserver;
import com.garsanex.android.island.dialogs.BestOfBestDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class MasterPackEvent extends EventActionBase implements EventHandler {
	/**
	 * Registered at status 0 and removed at status 1 or 2 through this same reference.
	 */
	private PurchaseObserver purchaseListener;
	/**
	 * Number of prize entries registered at status 0 that are not yet bought. It is reset at each
	 * setStatus call and decremented by markBought.
	 */
	private int activeCount;
	/**
	 * Product id from the last consume callback. onSync and onBillingReady use it to find the
	 * pending entry, and a purchase clears it.
	 */
	private String pendingInapp;
    /**
     * True when every building entry is rejected. This includes an empty list, where a rejected
     * count of 0 equals the size 0.
     */
    private boolean allRejected = false;
	
	public MasterPackEvent(int eventId, HashMap<String, Object> options) {
		super(eventId, options);
		
		// The options map persists with the event, so the rejection pass runs only once; later
		// constructions reuse the flags already written into each building entry and count them.
		if (options.containsKey("setupMade")) {
			ArrayList<HashMap<String, Object>> built = (ArrayList<HashMap<String, Object>>) options.get("buildings");
			int rejected = 0;
			for (HashMap<String, Object> item : built)
				if (item.containsKey("rejected"))
					rejected++;
			// For example, three entries with two rejected give 2 == 3, which is false; all three
			// rejected give true.
			allRejected = rejected == built.size();
			return;
		}
		
		ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) options.get("buildings");
		
        int rejectCount = 0;
		for (HashMap<String, Object> item : buildings) {
			String buildingId = (String) item.get("name");
			HashMap<String, Object> bparams = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingId);
			
			// Missing building info rejects the entry, while info without a "maxcount" key leaves
			// it available. With maxcount 1, nothing placed and one logged, the total is 1 >= 1,
			// so the entry is rejected.
			if (bparams != null && bparams.containsKey("maxcount")) {
				int maxcount = (Integer) bparams.get("maxcount");
				long count = ServiceLocator.getMapController().getPlacedCount(buildingId) + ServiceLocator.getEventLog().getCount(buildingId, true);
				
				if (count >= maxcount) {
					item.put("rejected", true);
                    rejectCount++;
                }
			} else if (bparams == null) { 
					item.put("rejected", true);
                    rejectCount++;
			}
		}
		
		// Written after the flags so that later constructions take the short counting path above.
		options.put("setupMade", true);
        if (rejectCount == buildings.size())
        	allRejected = true;
	}

	@Override
	public String getName2() {
		return "bestOfBest";
	}

	@Override
	public void setStatus(int status) {
		// startEvent runs before the observer and prize data are set up, and the setup below still
		// runs afterwards.
		if (status == 0 && allRejected)
			startEvent();
		// Reset here so that only entries registered in this call are counted.
		activeCount = 0;
		final ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) this.options.get("buildings");
		if (status == 0) {
			purchaseListener = new PurchaseObserver() {
				@Override
				public void onPurchase(PurchaseInfo purchase) {
					pendingInapp = null;
					markBought(purchase.getProductId());
				}

				@Override
				public void onConsume(String productId) {
					// Only the first not-yet-bought entry with this product id gets the pending
					// flag, and then "notifyUpdateWindow" listeners are notified.
					pendingInapp = productId;
					HashMap<String, Object> found = null;
					for (HashMap<String, Object> item : buildings) {
						if (item.containsKey("bought"))
							continue;
						String inapp = (String) item.get("inapp");
						if (inapp != null && inapp.equals(productId)) {
							found = item;
							break;
						}
					}
					
					if (found != null) {
						found.put("pending", true);
						EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, null);
					}
				}

				@Override
				public void onSync() {
					// Clears the pending flag from the first unbought entry that matches the last
					// consumed product. pendingInapp itself stays set until a purchase arrives.
					if (pendingInapp != null) {
						for (HashMap<String, Object> item : buildings) {
							if (item.containsKey("bought"))
								continue;
							if (item.containsKey("pending")) {
								String inapp = (String) item.get("inapp");
								if (inapp != null && inapp.equals(pendingInapp)) {
									item.remove("pending");
									EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, null);
									break;
								}
							}
						}
					}
				}

				@Override
				public void onBillingReady() {
					// Same clearing as onSync, run from the billing-ready callback.
					if (pendingInapp != null) {
						for (HashMap<String, Object> item : buildings) {
							if (item.containsKey("bought"))
								continue;
							if (item.containsKey("pending")) {
								String inapp = (String) item.get("inapp");
								if (inapp != null && inapp.equals(pendingInapp)) {
									item.remove("pending");
									EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, null);
									break;
								}
							}
						}
					}
				}
			};
			PurchaseManager2.getInstance().addListener(purchaseListener);

			HashMap<String, Object> alertWindow = new HashMap<String, Object>();
			String title = IslandGameController.getLocalizedStringById(R.string.master_pack_bought_title);
			String message = IslandGameController.getLocalizedStringById(R.string.master_pack_bought_text);
			String button = IslandGameController.getLocalizedStringById(R.string.toWarehouse);
			HashMap<String, Object> listener = new HashMap<String, Object>();
			listener.put("window", "warehouse");
			listener.put("tab", 0);
			// With an "alertWindow" key, the title, message and button come from the top-level
			// options, and a missing key yields null. If a value of the wrong type throws, it is
			// caught, and fields assigned before it keep their new values. The listener is
			// replaced only when a "listener" key exists.
			if (this.options.containsKey("alertWindow")) {
				try {
				title = (String)this.options.get("title");
				message = (String)this.options.get("message");
				button = (String)this.options.get("button");
				listener = this.options.containsKey("listener") ? (HashMap<String, Object>) this.options.get("listener") : listener;
				} catch (Exception e) {
					// Ignored
				}
			}
			alertWindow.put("title", title);
			alertWindow.put("message", message);
			alertWindow.put("button", button);
			alertWindow.put("listener", listener);
			
			// Rejected entries get no prize data, so their product ids have no entry in the game
			// data and they are not counted.
			for (HashMap<String, Object> item : buildings) {
				if (item.containsKey("rejected"))
					continue;
				
				String inapp = (String) item.get("inapp");
				String className = (String) item.get("name");
				
				HashMap<String, Object> prizeItem = new HashMap<String, Object>();
				prizeItem.put("type", "building");
				prizeItem.put("count", 1);
				prizeItem.put("name", className);
				
				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
				items.add(prizeItem);
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("items", items);
				params.put("alertWindow", alertWindow);
				
				// All entries share one alertWindow map. A later entry with the same product id
				// overwrites the earlier params.
				ServiceLocator.getGameController().getAllData().put(inapp, params);
				++activeCount;
			}
		} else {
			if (status == 1 || status == 2)
				PurchaseManager2.getInstance().removeListener(purchaseListener);
		}
	}
	
	/**
	 * Marks the first entry whose product id matches, removes its prize data and notifies with the
	 * product id. An unmatched purchase changes nothing, but still runs startEvent when
	 * activeCount is already 0. Example: two registered entries give activeCount 2, and buying
	 * both brings it to 0, so startEvent runs.
	 */
	private void markBought(String purchase) {
		ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) this.options.get("buildings");
		for (HashMap<String, Object> item : buildings) {
			String inapp = (String) item.get("inapp");
			if (!inapp.equals(purchase))
				continue;
			item.put("bought", true);
			ServiceLocator.getGameController().getAllData().remove(purchase);
			EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, purchase);
			--activeCount;
			break;
		}
		if (activeCount == 0)
			startEvent();
	}
	
	@Override
	public String ignoreEvent() {
		return "events/event9.png";
	}

	@Override
	public void refresh() {
		BestOfBestDialog.show(options);
	}
}
