/*
 * Keeps the warehouse: its cell count, the saved maps of stored buildings, and a second list of
 * buildings kept outside that capacity. Buildings go in through forgetEvent or setEnabledFor. They
 * come out by rebuilding from their saved map and firing ActionPlaceBuilding; the stored entry is
 * dropped only when NotifyPlaceBuilding reports the placement, and NotifyCancelBuilding clears the
 * pending id. Cell purchases charge through the counter or the user profile and then grow
 * capacity, and the cell count is mirrored into the count_warehouse_cells achievement counter.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.bonus.rewards.CellPurchaseAction;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.EventLog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class WarehouseController implements EventLog {
	/**
	 * Indexed by the current cell count; getCellCost clamps larger counts to the last entry.
	 */
	private static final int[] cellCosts = new int[]{ 0, 0, 50000, 4, 4, 5, 5, 6, 6, 8, 8, 8, 10, 10, 10, 12, 12, 12, 14, 14, 14, 16, 16, 16, 18, 18
			, 18, 20, 20, 20, 22, 22, 22, 25 };
	/**
	 * Counts below this limit use buy type 1, and the rest use buy type 2.
	 */
	private static final int freeCellLimit = 3;
	private int cellCount = 0;
	private ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
	/**
	 * Entries here do not count against cellCount; addSpecialObject adds to this list without any
	 * check.
	 */
	private ArrayList<HashMap<String, Object>> specialObjects = new ArrayList<HashMap<String, Object>>();
	private EventListener[] notifyListeners = new EventListener[2];
	/**
	 * The uniq of the stored building now being placed, or null; it is set when placement starts
	 * and cleared when the placement succeeds or is cancelled.
	 */
	private volatile Long buildingUniqToRemove = null;
	/**
	 * A name that onPlaced compares with build_ plus the placed building's object id, to consume
	 * one matching resource.
	 */
	private String removeCert;

	@Override
	public int getCount () {
		return this.cellCount;
	}

	/**
	 * Keeps the achievement counter equal to the cell count, which load later uses as a floor.
	 */
	public void setCellCount (final int count) {
		this.cellCount = count;
		AchievementManager.getInstance().setCounter((long)this.cellCount, "count_warehouse_cells");
	}

	@Override
	public ArrayList<HashMap<String, Object>> getEvents () {
		return this.objects;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getHistory () {
		return this.specialObjects;
	}

	public WarehouseController () {
		final EventBus es = EventBus.getInstance();
		this.notifyListeners[0] = new EventListener("NotifyPlaceBuilding") {
			@Override
			public void onEvent (final Object sender, final Object data) {
				WarehouseController.this.onPlaced((HashMap<String, Object>)data);
			}
		};
		es.addListener(this.notifyListeners[0]);
		this.notifyListeners[1] = new EventListener("NotifyCancelBuilding") {
			@Override
			public void onEvent (final Object sender, final Object data) {
				WarehouseController.this.clearPending();
			}
		};
		es.addListener(this.notifyListeners[1]);
	}

	@Override
	public boolean isRecording () {
		// True while a free cell remains: 5 cells with 4 stored gives 5 >= 5, and with 5 stored it
		// is false. Special entries are not counted.
		return this.cellCount >= this.objects.size() + 1;
	}

	/**
	 * Stores the building's save map only when a free cell remains, by the same rule as
	 * isRecording, and reports whether it did.
	 */
	public boolean addObject (final Building object) {
		boolean res;
		if(this.objects.size() + 1 > this.cellCount) {
			res = false;
		} else {
			this.objects.add(object.toSaveMap());
			res = true;
		}
		return res;
	}

	public void addSpecialObject (final Building object) {
		this.specialObjects.add(object.toSaveMap());
	}

	/**
	 * Removes the first entry whose uniq matches, looking in the regular list before the special
	 * one. It returns right after the removal, so no loop continues over a changed list. Every
	 * stored map must hold a numeric uniq, and a null id removes nothing.
	 */
	public boolean removeBuilding (final Long id) {
		if(id != null) {
			for(final HashMap<String, Object> m : this.objects) {
				if(Long.valueOf(((Number)m.get("uniq")).longValue()).equals(id)) {
					this.objects.remove(m);
					return true;
				}
			}
			for(final HashMap<String, Object> m : this.specialObjects) {
				if(Long.valueOf(((Number)m.get("uniq")).longValue()).equals(id)) {
					this.specialObjects.remove(m);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds a fresh building from the matching saved map and leaves the entry in place. Both
	 * lists are scanned in full and the last match wins, so a special entry overrides a regular
	 * one with the same uniq. A saved flipped state is applied through flip and the collect time
	 * is reset; no match gives null.
	 */
	public Building getBuilding (final Long id) {
		HashMap<String, Object> buildingSave = null;
		Building building = null;
		for(final HashMap<String, Object> m : this.objects) {
			if(Long.valueOf(((Number)m.get("uniq")).longValue()).equals(id)) {
				buildingSave = m;
			}
		}
		for(final HashMap<String, Object> m : this.specialObjects) {
			if(Long.valueOf(((Number)m.get("uniq")).longValue()).equals(id)) {
				buildingSave = m;
			}
		}
		if(buildingSave != null) {
			final String buildingName = (String)buildingSave.get("name");
			building = ServiceLocator.getMapController().createBuilding(buildingName);
			building.loadSaveData(buildingSave);
			if(building.isFlipped()) {
				building.flip();
			}
			building.resetCollectTime();
		}
		return building;
	}

	/**
	 * Capacity comes from the save, or from warehouseStartCount if it is absent, and must be an
	 * Integer. The achievement counter acts as a floor: saved 4 with counter 6 loads 6, while
	 * saved 8 with counter 6 raises the counter to 8.
	 */
	public void load (final HashMap<String, Object> savedData) {
		final Object storage = savedData.get("capacity");
		final int achCount = Long.valueOf(AchievementManager.getInstance().getCounter("count_warehouse_cells")).intValue();
		if(storage != null) {
			this.cellCount = (Integer)storage;
		} else {
			final int startCount = (Integer)ServiceLocator.getValueProvider().getValue("warehouseStartCount");
			this.cellCount = startCount;
		}
		if(this.cellCount < achCount) {
			this.cellCount = achCount;
		} else {
			AchievementManager.getInstance().setCounter((long)this.cellCount, "count_warehouse_cells");
		}
		// When capacity is still below 3 even though storage1 is unlocked, a message with the
		// current stack trace goes to openScreen. Any exception on that path is ignored, so
		// loading carries on.
		if(this.cellCount < 3 && AchievementManager.getInstance().isUnlocked("storage1")) {
			try {
				String msg = "warehouse_capacity_low\n";
				for(StackTraceElement elem : new Throwable().getStackTrace()) {
					msg += elem.toString() + "\n";
				}
				ServiceLocator.getGameController().openScreen(msg);
			} catch(Exception e) {
			}
		}
		final ArrayList<HashMap<String, Object>> objects = (ArrayList<HashMap<String, Object>>)savedData.get("objects");
		if(objects != null) {
			// The regular list is copied, while the special list is the saved list itself. A
			// missing regular list leaves the current one as it was; a missing special list
			// becomes an empty one.
			this.objects = new ArrayList<HashMap<String, Object>>(objects);
		}
		this.specialObjects = (ArrayList<HashMap<String, Object>>)savedData.get("specialObjects");
		if(this.specialObjects == null) {
			this.specialObjects = new ArrayList<HashMap<String, Object>>();
		}
		final Object pendingRemoveObject = savedData.get("buildingUniqToRemove");
		final Long pendingRemoveId = pendingRemoveObject != null ? Long.valueOf(((Number)pendingRemoveObject).longValue()) : null;
		// A pending id is taken only when present, whereas removeCert is always overwritten,
		// possibly with null.
		if(pendingRemoveId != null) {
			this.buildingUniqToRemove = pendingRemoveId;
		}
		this.removeCert = (String)savedData.get("removeCert");
	}

	public HashMap<String, Object> save () {
		final HashMap<String, Object> savedData = new HashMap<String, Object>();
		savedData.put("capacity", this.cellCount);
		// Only the regular list is copied; the returned map shares the special list with this
		// controller.
		savedData.put("objects", new ArrayList<HashMap<String, Object>>(this.objects));
		savedData.put("specialObjects", this.specialObjects);
		savedData.put("buildingUniqToRemove", this.buildingUniqToRemove);
		savedData.put("removeCert", this.removeCert);
		return savedData;
	}

	@Override
	public void addListener (final CellPurchaseAction paction) {
		final int num = this.cellCount;
		final int cost = -getCellCost(num);
		// 999999 marks a price the player cannot pay
		int starsCost;
		int coinsCost;
		final int buyType = getBuyType(num);
		if(buyType == 1) {
			final Counter counter = ServiceLocator.getCounter();
			if(counter.canSpend(cost)) {
				starsCost = cost;
				coinsCost = 0;
			} else {
				starsCost = 999999;
				coinsCost = 0;
			}
		} else {
			final UserProfile up = ServiceLocator.getUserProfile();
			if(up.canPay(cost)) {
				starsCost = 0;
				coinsCost = cost;
			} else {
				starsCost = 0;
				coinsCost = 999999;
			}
		}
		if(starsCost != 999999 && coinsCost != 999999) {
			if(starsCost != 0) {
				final Counter counter2 = ServiceLocator.getCounter();
				counter2.spend(starsCost);
			}
			if(coinsCost != 0) {
				final UserProfile up2 = ServiceLocator.getUserProfile();
				up2.pay(coinsCost);
				EventLogger.getInstance().logEvent("egi", "type", "warehouseCellBuy", "cost", -coinsCost, "itemId", "warehouseCell");
			}
			this.removeAt(1);
			paction.setMode(1);
		} else if(starsCost == 999999) {
			WindowUtils.showNotEnoughMoneyDialog(0);
		} else if(coinsCost == 999999) {
			WindowUtils.showNotEnoughMoneyDialog(1);
		}
	}

	@Override
	public void removeAt (final int pos) {
		this.cellCount += pos;
		AchievementManager.getInstance().setCounter((long)this.cellCount, "count_warehouse_cells");
	}

	@Override
	public boolean hasEvent (final Building object) {
		return object.needsWarehouse();
	}

	@Override
	public void forgetEvent (final Building object) {
		final boolean added = this.addObject(object);
		WarehouseDialog.show(0);
		if(added) {
			ServiceLocator.getMapController().getBuildingManager().unregisterBuilding(object);
			object.detach();
			ServiceLocator.getMapController().removeObject((IslandObject)object);
			AchievementManager.getInstance().increaseCounter(1L, "counter_warehouse_moves");
			AchievementManager.getInstance().increaseCounter(1L, "count_buildings_wh_stored");
			final String name = "count_now_" + object.getObjectId();
			EventBus.getInstance().notifyListeners("Notify_" + name, null, null);
		} else {
			MessageDialog.show(c.h().b().getString(R.string.warningTitleText), c.h().b().getString(R.string.warehouseCapacityError),
					c.h().b().getString(R.string.buttonOkText), null);
		}
	}

	@Override
	public void setEnabledFor (final Building object, boolean isLoading) {
		if(object != null) {
			if(isLoading) {
				final String title = c.h().b().getString(R.string.warningTitleText);
				final String msg = c.h().b().getString(R.string.building_move_to_special_cell_in_warehouse);
				String ok = c.h().b().getString(R.string.actionWarehouseStoreHint);
				MessageDialog.show(title, String.format(msg, IslandGameController.onNewsUpdate(object.getObjectId())), ok,
						new MessageDialog.Callback() {
							@Override
							public void onClick () {
								WarehouseDialog.show(0);
							}
						}, null);
			}
			this.addSpecialObject(object);
		}
	}

	@Override
	public void addTimestamp (final Long id) {
		final Building object = this.getBuilding(id);
		if(object != null) {
			this.buildingUniqToRemove = id;
			EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, object);
		}
	}

	@Override
	public void removeTimestamp (final Long id) {
		final Building object = this.getBuilding(id);
		if(object != null && ServiceLocator.getMapController().getBuildingManager().canPlace(object.getObjectId(), true, false, false, false, true, null)) {
			this.buildingUniqToRemove = id;
			object.setState(9);
			EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, object);
		}
	}

	public static int getCellCost (final int cellNum) {
		// Counts past the table use its last price: getCellCost(5) is 5, and getCellCost(40) reads
		// index 33 and gives 25.
		final int costNum = Math.min(cellNum, cellCosts.length - 1);
		return cellCosts[costNum];
	}

	public static int getBuyType (final int cellNum) {
		return (cellNum < freeCellLimit) ? 1 : 2;
	}

	/**
	 * Runs on NotifyPlaceBuilding. A missing or non-boolean placed flag counts as false, and only
	 * state 2 with placed true does anything.
	 */
	private void onPlaced (final HashMap<String, Object> data) {
		boolean placed = false;
		try {
			placed = (boolean)data.get("placed");
		} catch(Exception ex) {}
		final int state = (int)data.get("state");
		if(state == 2 && placed) {
			final Building obj = (Building)data.get("building");
			// A building found in the special list is not passed to addBuilding. For both kinds,
			// the position is refreshed and the stored entry is removed before the pending id is
			// cleared.
			if(this.buildingUniqToRemove != null) {
				if(!this.hasSpecialUniq(this.buildingUniqToRemove)) {
					ServiceLocator.getMapController().getBuildingManager().addBuilding(obj, false);
				}
				obj.refreshPosition();
				this.removeBuilding(this.buildingUniqToRemove);
				this.buildingUniqToRemove = null;
			} else if(this.removeCert != null) {
				final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
				final String rmo = "build_" + obj.getObjectId();
				if(this.removeCert.equals(rmo)) {
					if(rm.hasResource(rmo)) {
						rm.changeResource(rmo, -1);
						this.removeCert = null;
					}
				}
			}
		}
	}

	public boolean hasSpecialUniq (final Long id) {
		if(id != null) {
			for(final HashMap<String, Object> m : this.specialObjects) {
				if(Long.valueOf(((Number)m.get("uniq")).longValue()).equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs on NotifyCancelBuilding, so a cancelled placement leaves the stored entry where it was.
	 */
	private void clearPending () {
		this.buildingUniqToRemove = null;
		this.removeCert = null;
	}

	@Override
	public int logEvent (final String cert, final boolean includeHistory) {
		int num = 0;
		ArrayList<HashMap<String, Object>> events = this.getEvents();
		for(HashMap<String, Object> m : events) {
			String n = (String)m.get("name");
			if(cert.equals(n)) {
				if(cert.equals("pearl_caravan")) {
					if(m.containsKey("mNextPresentReadyTime")) {
						long present_ready_time = CommonUtils.toLong(m.get("mNextPresentReadyTime"));
						if(present_ready_time <= 0x7FFFFFFF) {
							++num;
						}
					}
				} else {
					++num;
				}
			}
		}
		if(!includeHistory) {
			return num;
		}
		events = this.getHistory();
		for(HashMap<String, Object> m : events) {
			String n = (String)m.get("name");
			if(cert.equals(n)) {
				++num;
			}
		}
		return num;
	}

	@Override
	public void removeEvent (final String cert) {
		// Only records the name; onPlaced consumes the matching resource once a placement
		// succeeds.
		this.removeCert = cert;
	}

	public void resetWarehouse () {
		// The achievement counter is left unchanged, so a later load raises capacity back to it if
		// it is higher.
		this.cellCount = 2;
		this.objects.clear();
		this.specialObjects.clear();
	}
}
