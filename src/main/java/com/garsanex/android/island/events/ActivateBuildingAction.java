/*
 * Handles the "activateBuilding" server action. When it names the craft building, that building's
 * onBuildFinished runs only if the building exists, getOrigPrice is false and neither tutorial
 * quest is still held.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ActivateBuildingAction implements ActionDispatcher.ActionHandler
{
    @Override
    public String getActionName()
    {
        return "activateBuilding";
    }

    @Override
    public boolean handle(HashMap<String, Object> params)
    {
        // Only a missing key yields false. Any other building name is accepted and returns true
        // without effect.
        if (!params.containsKey("building"))
            return false;

        // The value must be a non-null String, or the cast or the equals call throws.
        String buildingName = (String)params.get("building");

        if (buildingName.equals("craft_building"))
        {
            CraftBuilding craft = (CraftBuilding)ServiceLocator.getMapController().getBuildingManager().getBuilding("craft_building");
            boolean tutorialCompleted = !(ServiceLocator.getAchievementTracker().hasQuest("quest_albert")
                    || ServiceLocator.getAchievementTracker().hasQuest("quest_craft_building"));

            if (craft != null && !craft.getOrigPrice() && tutorialCompleted)
            {
                craft.onBuildFinished();
            }
        }

        return true;
    }
}
