/*
 * Declares warehouse storage for map buildings within a capacity: checking whether a building
 * fits, storing plain or special buildings, counting stored ones by name, and listing them as
 * maps.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.ui.warehouse.items.WarehouseItem;

import java.util.ArrayList;
import java.util.HashMap;

public interface WarehouseService {
    void setRemoveCert(String cert_id);

    boolean canStoreBuilding(Building building);

    boolean canStoreWithCapacity();

    void storeBuilding(Building building);

    void storeSpecialBuilding(Building building, boolean gift);

    int countBuildingsByName(String name, boolean form_project);

    int countBuildingsByName(String name, boolean form_project, boolean all_garbage);

    int countBuildingsByName(String name);

    ArrayList<HashMap<String, Object>> getObjects();

    /**
     * Stored entries come back out by their Long unique id.
     */
    void returnBuildingByUniq(Long uniq);

    ArrayList<HashMap<String, Object>> getSpecialObjects();

    void returnSpecialBuildingByUniq(Long uniq);

    void reset();

    void buyCell(WarehouseItem cancelBtn);

    void increaseCapacity(int data);

    int getCapacity();
}
