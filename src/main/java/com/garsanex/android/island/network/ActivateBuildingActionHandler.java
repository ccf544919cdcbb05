/*
 * Handles "activateBuilding" by activating the craft building on the map, but only when neither of
 * two named quests is active and the building exists and is not yet active.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ActivateBuildingActionHandler implements NetworkActionManager.NetworkActionHandler {


    public ActivateBuildingActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {
        // Only a missing key returns false; any other building name, or a skipped activation,
        // still returns true at the end.
        if (!response.containsKey("building"))
            return false;
        String achiName = (String) response.get("building");
        if (achiName.equals("craft_building")) {
            CraftBuilding building = (CraftBuilding)ServiceLocator.getMap().getBuildings().get("craft_building");
            // Both quest checks must be false; for example, while "quest_albert" is active the
            // building is left as it is, even if it is inactive.
            boolean isCanActivate = !ServiceLocator.getQuestService().isQuestActive("quest_albert") && !ServiceLocator.getQuestService().isQuestActive("quest_craft_building");
            if (building != null && !building.isActivate() && isCanActivate)
                building.activate();
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "activateBuilding";
    }
}
