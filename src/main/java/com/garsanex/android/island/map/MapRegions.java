/*
 * Region service extension that saves and loads the unlocked regions as a list of integer ids, and
 * defines two notification name constants for region unlocks.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.services.RegionService;

import java.util.ArrayList;

public interface MapRegions extends RegionService {
	String NOTIFY_REGION_UNLOCKED = "NotifyRegionUnlocked";
    String NOTIFY_REGION_UNLOCKED_FOR_EXPAND_LABEL = "NotifyRegionUnlockedForExapandLabel";
    void load(ArrayList<Integer> unlockedRegionsIds);
    ArrayList<Integer> save();
}
