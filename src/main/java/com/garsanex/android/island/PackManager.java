/*
 * Keeps unlocked packs by name, each with an end time, and posts "NotifyPackUnLock" or
 * "NotifyPackLock" on the event bus when they change. The constructor registers a cocos2d
 * scheduler callback that calls removeExpiredPacks. loadPacks and getPacksState convert the map to
 * and from a "packs" list of maps. unlockCityPacks replaces all packs with two per city.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.GameTimer;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.f;

public class PackManager {
	
	HashMap<String, Object> packs;

	public PackManager() {
		packs = new HashMap<String, Object>();

		org.cocos2d.a.d_2.a().a(new f() {
			@Override
			public void a(float dt) {
				removeExpiredPacks();
			}
		}, this, 10, false);
	}

	public void addPack(TimedEventData pack) {
		// Stores the pack only if the name is new or its end time differs, so re-adding the same
		// name and end time keeps the existing object.
		if (!packs.containsKey(pack.getName()) || ((TimedEventData) packs.get(pack.getName())).getTimeEnd() != pack.getTimeEnd())
			packs.put(pack.getName(), pack);
	}
	
	public void unlockPack(String name, int timeEnd) {
		TimedEventData pack = new TimedEventData();
		pack.setName(name);
		pack.setTimeEnd(timeEnd);
		
		addPack(pack);
		
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("name", name);
		eventData.put("timeEnd", timeEnd);
		
		EventBus.getInstance().notifyListeners("NotifyPackUnLock", eventData, null);
	}
	
	public void unlockPackForDuration(String name, int duration) {
		// A duration of 0 uses the fixed end time constant; otherwise, for example, duration 3600
		// at time 1000 gives 4600, cast to int.
		int timeEnd = (duration == 0) ? 1893456000 : (int)(duration + GameTimer.getCurrentTime());
		unlockPack(name, timeEnd);
	}
	
	public void lockPack(String name) {
		packs.remove(name);
		EventBus.getInstance().notifyListeners("NotifyPackLock", name, null);
	}
	
	public boolean hasPack(String name) {
		// A null name always counts as owned.
		return (name == null) || packs.keySet().contains(name);
	}
	
	public int getPackEndTime(String name) {
		// -1 marks a name that is not held.
		return packs.keySet().contains(name) ? ((TimedEventData) packs.get(name)).getTimeEnd() : -1;
	}
	
	public void removeExpiredPacks() {
		ArrayList<String> packsToRemove = null;
		
		// Expired names are collected before removal so the map is not changed while it is
		// iterated; a pack whose end time equals the current time stays.
		for (String key : packs.keySet()) {
			if (((TimedEventData)packs.get(key)).getTimeEnd() < GameTimer.getCurrentTime()) {
				if (packsToRemove == null) packsToRemove = new ArrayList<String>();
				packsToRemove.add(key);
			}
		}

		if (packsToRemove == null || packsToRemove.size() == 0) return;
		
		for (String key : packsToRemove) {
			packs.remove(key);
			EventBus.getInstance().notifyListeners("NotifyPackLock", key, null);
		}
	}
	
	public void loadPacks(HashMap<String, Object> data) {
		ArrayList<Object> savedPacks = (ArrayList<Object>) data.get("packs");
		// Previous packs are discarded; a later saved entry with the same name replaces an earlier
		// one unless both have the same end time.
		packs.clear();
		
		for (Object p : savedPacks) {
			TimedEventData pack = new TimedEventData();
			pack.loadFromMap((HashMap<String, Object>)p);
			
			addPack(pack);
		}
	}
	
	public HashMap<String, Object> getPacksState() {
		ArrayList<Object> savedPacks = new ArrayList<Object>();
				
		for (String key : packs.keySet()) {
			TimedEventData pack = (TimedEventData)packs.get(key);
			savedPacks.add(pack.toMap());
		}
		
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("packs", savedPacks);
		
		return res;
	}
	
	public void clearPacks() {
		packs.clear();
	}
	
	public void unlockCityPacks(ArrayList<String> cities) {
		// Clears every pack, including non-city ones, before unlocking "buildings_<city>" and
		// "resources_<city>" with the fixed end time and posting an unlock event for each.
		packs.clear();
		
		if (cities != null) {
			for (String city : cities) {
				unlockPack(String.format("%s%s", "buildings_", city), 1893456000);
				unlockPack(String.format("%s%s", "resources_", city), 1893456000);
			}
		}
	}
	
	
}
