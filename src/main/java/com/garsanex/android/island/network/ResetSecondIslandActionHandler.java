/*
 * Works only while map index 0 is the current map. In that case it drops the "map1" entry from the
 * maps data, deactivates map 1 and its water regions, replaces the existing bridge with a fresh
 * one, resets island 1's chests and the water chest timer, and starts "quest_bridge_repair1"
 * again. On any other map it only shows an alert. It returns true in both cases.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.activators.BridgeActivator;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Сброс второго острова, позволяет повторно получить на него доступ через квест.
 *
 */

public class ResetSecondIslandActionHandler  implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            ServiceLocator.getGameService().getMapsData().remove("map1");
            ServiceLocator.getGameService().deactivateMap(1);
            ServiceLocator.getGameService().deactivateWaterRegionsMap(1);

            // The bridge is found by the name "bridge" and cast to BridgeBuilding. Its badge is
            // removed, then it removes itself and is taken off the map, all before the replacement
            // is created.
            Building oldBridge = ServiceLocator.getMap().getBuildings().get("bridge");
            ((BridgeBuilding) oldBridge).removeBadge();
            oldBridge.removeSelf();
            ServiceLocator.getMap().removeObject(oldBridge);

            // The new bridge is placed at (78, 8) and tied to a new BridgeActivator that is
            // registered with the quest service. It is added to the map before setState(2) and the
            // update calls, so those calls act on a building that is already on the map.
            Building bridge = ServiceLocator.getMap().createBuilding("bridge");
            bridge.setCoord(78, 8);
            BridgeActivator activator = new BridgeActivator(ServiceLocator.getMap(), (BridgeBuilding) bridge);
            ServiceLocator.getQuestService().setActivator(activator);
            ServiceLocator.getMap().addBuilding(bridge);
            bridge.setState(2);
            ((BridgeBuilding) bridge).update();
            ((BridgeBuilding) bridge).updateSymbol();

            ServiceLocator.getGameService().getChestsManager().reset(1);
            ServiceLocator.getGameService().getChestsManager().resetWaterChestTime();

            // The quest is started with "bridge" and "pharos" as its building list and an empty
            // second list.
            ArrayList<String> buildings = new ArrayList<>();
            buildings.add("bridge");
            buildings.add("pharos");

            ArrayList<String> martyr = new ArrayList<>();

            ServiceLocator.getQuestService().activateQuest("quest_bridge_repair1", buildings, martyr);
        } else {
            AlertLayer.showAlert("Title","Message","text", null);
        }
        return true;
    }

    public String actionCanProcess() {
        return "resetSecondIsland";
    }
}
