/*
 * Reads three data files once, in the constructor, and sorts the building map's entries into name
 * sets and the item list into two lists. The KeyValueStore getters then hand back those
 * precomputed collections directly. A "building" entry is classed by whether money1 or money2 is
 * above zero, whether its name appears in the blueprints lists, and whether it lacks the
 * "blueprint" and "pack" keys. clearCache reloads only the building map, so the name sets keep the
 * classification made at construction. The per-name checks go through getEntry on the current map
 * and give false or 0 for names it does not hold.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.util.CheckedFileStream;
import com.garsanex.android.island.services.KeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2d.utils.g;

public class BuildingCatalog implements KeyValueStore {
	/**
	 * Holds the buildings file path given to the constructor; clearCache reads the map again from
	 * it.
	 */
	private String json;
	private long timestamp;
	HashMap<String, Object> buildings;
	/**
	 * Each element is itself a list of names, as containsName casts it to a list of strings.
	 */
	ArrayList<Object> blueprints;
	ArrayList<Object> itemList;
	
	Set<String> buildingNames;
	Set<String> premiumNames;
	Set<String> monumentNames;
	Set<String> plantNames;
	Set<String> cashNames;
	Set<String> unlockedPremiumNames;
	ArrayList<Object> regularItems;
	ArrayList<Object> giftItems;

	@Override
	public Set<String> getKeys() {
		return buildingNames;
	}

	@Override
	public Set<String> getDeletedKeys() {
		return plantNames;
	}

	@Override
	public Set<String> getChangedKeys() {
		return monumentNames;
	}

	@Override
	public Set<String> getRemovedKeys() {
		return cashNames;
	}

	@Override
	public Set<String> getAllKeys() {
		return unlockedPremiumNames;
	}

	@Override
	public ArrayList<Object> getPending() {
		return regularItems;
	}

	@Override
	public ArrayList<Object> getQueue() {
		return giftItems;
	}

	/**
	 * Scans every name in every inner list, so the cost grows with the total number of names; an
	 * element that is not a list of strings throws ClassCastException.
	 */
	private boolean containsName(String name, ArrayList<Object> items)  {

		for(Object o: (ArrayList<Object>)items)  {
			for(String s : (ArrayList<String>)o)   {

				if (name.equals(s)) {
					return true;
				}
			}
		}
		return false;
	}

	public BuildingCatalog(String buildingsPath, long buildingsTimestamp, String blueprintsPath, long blueprintsTimestamp, String itemListPath, long itemListTimestamp) {
		this.json = buildingsPath;
		this.timestamp = buildingsTimestamp;

		// All three sources are read before classification starts, and the loops below dereference
		// the results without null checks.
		this.buildings = g.a(new CheckedFileStream(buildingsPath, 0).getStream());
		this.blueprints = g.b(new CheckedFileStream(blueprintsPath, 0).getStream());
		this.itemList = g.b(new CheckedFileStream(itemListPath, 0).getStream());

		this.buildingNames = new HashSet<String>();
		this.premiumNames = new HashSet<String>();
		this.monumentNames = new HashSet<String>();
		this.plantNames = new HashSet<String>();
		this.cashNames = new HashSet<String>();
		this.unlockedPremiumNames = new HashSet<String>();
		this.regularItems = new ArrayList<Object>();
		this.giftItems = new ArrayList<Object>();

		Iterator i = this.buildings.entrySet().iterator();
		while (i.hasNext()) 
		{
			Map.Entry e = (Map.Entry)i.next();
			String key = (String)e.getKey();
			HashMap entry = (HashMap)e.getValue();

			if(entry.containsKey("building")) {
				buildingNames.add(key);

				boolean hasBlueprint = entry.containsKey("blueprint");
				// An absent money1 and a money1 of 0 both give hasSoft false.
				boolean hasSoft = entry.containsKey("money1")?(CommonUtils.toInt(entry.get("money1"))>0):false;
				boolean hasPremium = entry.containsKey("money2")?(CommonUtils.toInt(entry.get("money2"))>0):false;
				boolean presents = containsName(key, blueprints);
				boolean isAPack = entry.containsKey("pack");

				// Example: money2 5, name present in blueprints, no "blueprint" and no "pack" key
				// puts the name in premiumNames and unlockedPremiumNames; adding a "pack" key
				// leaves it only in premiumNames.
				if(hasPremium)
				{
					premiumNames.add(key);
					if(presents && !hasBlueprint && !isAPack)
						unlockedPremiumNames.add(key);
				}

				// This test does not depend on hasPremium, so a building with money1 and money2
				// both above zero can be in cashNames and unlockedPremiumNames at once.
				if(hasSoft && presents && !hasBlueprint && !isAPack)
					cashNames.add(key);

			}

			// The plant and monument checks do not require the "building" key, so one entry can
			// land in several sets.
			if(entry.containsKey("plant")) {
				plantNames.add(key);
			}

			if(entry.containsKey("monument")) {
				monumentNames.add(key);
			}
		}

		HashMap<String, Object> item = null;

		for(int k=0; k<itemList.size(); k++)
		{
			item = (HashMap<String, Object>) itemList.get(k);

			// Only the key's presence is tested, so an item whose isGiftBack value is false still
			// goes to giftItems.
			if(item.containsKey("isGiftBack")) 
				giftItems.add(item);
			else
				regularItems.add(item);
		}
	}

	@Override
	public HashMap<String, Object> getEntry(String key) {
		// Gives null for a name not in the map.
		return (HashMap<String, Object>) buildings.get(key);
	}

	@Override
	public void clearCache() {
		this.buildings = g.a(new CheckedFileStream(json, 0).getStream());
	}

	@Override
	public boolean isLocked(String name) {
		HashMap<String, Object> info = this.getEntry(name);
		// A name counts as locked only when its entry exists and its "new" value converts to true.
		return info!=null?(info.containsKey("new") && CommonUtils.toBoolean(info.get("new"))):false;
	}

	@Override
	public boolean isDirty(String name) {
		HashMap<String, Object> info = this.getEntry(name);
		// True only when max_cash is present and converts to a value above zero.
		return info!=null?(info.containsKey("max_cash") && CommonUtils.toInt(info.get("max_cash"))>0):false;
	}

	public boolean isPremium(String name) {
		
		HashMap<String, Object> info = this.getEntry(name);
		// Casts money2 straight to Number rather than going through CommonUtils.toInt as the
		// constructor does, so a non-numeric value throws ClassCastException here.
		return info!=null?(info.containsKey("money2") && ((Number)info.get("money2")).intValue()>0):false;
	}

	@Override
	public int getCountOf(String name)   {
        // Example: money2 3 gives 3; money2 0 or a missing entry gives 0 because isPremium is
        // false.
        if(isPremium(name))   {
            HashMap<String, Object> info = this.getEntry(name);           
            return info!=null?((info.containsKey("money2"))?((Number)info.get("money2")).intValue():0):0;
        } else      
            return 0;
    }


	@Override
	public ArrayList<Object> getSnapshot() {
		// Returns the list loaded at construction, not a copy.
		return this.blueprints;
	}

}
