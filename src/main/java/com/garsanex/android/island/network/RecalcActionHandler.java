/*
 * Handles the server action "recalc": the "items" list chooses which game values to recalculate,
 * staff and energy, each independently.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RecalcActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public String actionCanProcess() {
        return "recalc";
    }

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        if(action != null)
        {
            ArrayList<String> items = (ArrayList<String>)action.get("items");
            if(items != null)
            {
                GameService gs = ServiceLocator.getGameService();
                if(items.contains("staff"))
                    gs.recalcStaff();
                if(items.contains("energy"))
                    gs.recalcEnergy();
            }
        }

        // The result is always true, even when the action or its items list is null.
        return true;
    }
}
