/*
 * Handles the server action "activateAchievement" by passing the achievement name from the
 * response map to the shared achievements logic, and returns true only when a non-null name was
 * present.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.AchievementsLogic;

import java.util.HashMap;

public class ActivateAchievementActionHandler implements NetworkActionManager.NetworkActionHandler {


    public ActivateAchievementActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {
        // A missing key and a key mapped to null both give false.
        if (!response.containsKey("name"))
            return false;
        String achiName = (String) response.get("name");
        if (achiName != null) {
            AchievementsLogic.sharedLogic().activateAchi(achiName);
            return true;
        } else
            return false;
    }

    @Override
    public String actionCanProcess() {
        return "activateAchievement";
    }
}
