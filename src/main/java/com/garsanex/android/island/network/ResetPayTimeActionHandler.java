/*
 * Restarts the payment timer of every payable building, both on the live map and in the stored
 * building data of islands 1 and 2. Live Building objects get resetStateTime. The stored building
 * maps get "statestarttime" overwritten with the current TimeSource time, so both forms start
 * counting from the same moment. Any exception skips the remaining steps and returns false; a full
 * pass returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ResetPayTimeActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        try {
            for (Building b : ServiceLocator.getMap().getBuildings().objects()) {
                if (ServiceLocator.getMapObjectInfo().isPayableBuilding(b.name())) {
                    b.resetStateTime();
                }
            }

            // Islands 1 and 2 are handled by two identical loops; when an island has no map data,
            // its list is null and that loop is skipped.
            ArrayList<HashMap<String, Object>> buildingList;
            buildingList = getBuildingsList(1);
            if (buildingList != null)
                for (HashMap<String, Object> building : buildingList) {
                    String buildingName = String.valueOf(building.get("name"));
                    if (ServiceLocator.getMapObjectInfo().isPayableBuilding(buildingName)) {
                        building.put("statestarttime", TimeSource.timeStatic());
                    }
                }

            buildingList = getBuildingsList(2);
            if (buildingList != null) {
                for (HashMap<String, Object> building : buildingList) {
                    String buildingName = String.valueOf(building.get("name"));
                    if (ServiceLocator.getMapObjectInfo().isPayableBuilding(buildingName)) {
                        building.put("statestarttime", TimeSource.timeStatic());
                    }
                }
            }
            return true;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Returns the "buildings" list from the stored data of the given island index, or null when
     * the game service has no data for it; a missing "buildings" key also gives null.
     */
    private ArrayList<HashMap<String, Object>> getBuildingsList(int islandIndex) {
        HashMap<String, Object> mapData = ServiceLocator.getGameService().getMapData(islandIndex);
        if (mapData == null) return null;
        ArrayList<HashMap<String, Object>> buildingList =
                (ArrayList<HashMap<String, Object>>) mapData.get("buildings");
        return buildingList;
    }

    public String actionCanProcess() {
        return "resetPayTime";
    }
}
