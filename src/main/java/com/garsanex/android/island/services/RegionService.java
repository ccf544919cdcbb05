/*
 * Declares queries and actions over a map divided into regions: map size, the region at an x,y
 * cell, border data, and unlocking or buying regions. Regions come in ground and water kinds, each
 * with first, last, current and next positions.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.map.BorderInfo;

import java.util.ArrayList;

public interface RegionService {
    int getMapWidth();

    int getMapHeighth();

    int regionTypeAt(int x, int y);

    ArrayList<Object> getBorderInfo(int region_id);

    ArrayList<Object> borderInfo();

    BorderInfo getBorderInfo();

    /**
     * Returns the region as a char, while regionTypeAt returns an int.
     */
    char regionAt(int x, int y);

    ArrayList<Object> getGroundAndWaterRegionID();

    void regionUnlock(int tag, boolean showBubble);

    void regionUnlock(int tag);

    boolean regionCanUnlock(int tag);

    boolean regionIsUnlocked(int region);

    int getRegionType(int region);

    void reloadRegionsInfo();

    /**
     * Buying takes the total count of ground regions along with the region.
     */
    boolean canBuyRegion(int region, int total_count_ground_region);

    void buyRegion(int region, int total_count_ground_region);

    ArrayList<Object> regionsInfo();

    int getRegionCount();

    int regionShift();

    int firstGroundRegion();

    int firstWaterRegion();

    int lastGroundRegion();

    int lastWaterRegion();

    int currentGroundRegion();

    int currentWaterRegion();

    int nextGroundRegion();

    int nextWaterRegion();

    boolean isFirstGroundRegionUnlock();

    boolean isFirstWaterRegionUnlock();
}
