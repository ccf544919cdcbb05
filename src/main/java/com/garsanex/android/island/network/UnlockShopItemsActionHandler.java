/*
 * Handles the "unlockShopItems" network action. Each listed id unlocks two content packs, a
 * buildings pack and a resources pack, for one shared duration. The method returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockShopItemsActionHandler implements NetworkActionManager.NetworkActionHandler{
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        final ArrayList<HashMap<String, Object>> packs = (ArrayList) action.get("itemPacks");
        final Integer defaultDuration = (Integer) action.get("duration");
        for (HashMap<String, Object> pack : packs) {
            final String id = (String) pack.get("id");
            Integer duration = (Integer) pack.get("duration");
            if (duration == null) {
                duration = defaultDuration;
            }
            // A pack with no duration of its own and no action-level fallback adds neither pack.
            if (duration == null) {
                continue;
            }
            // For example, id "farm" yields "buildings_farm" and then "resources_farm".
            String packId = String.format("%s%s", "buildings_", id);
            ServiceLocator.getProfileState().contentManager().addPackWithDuration(packId, duration);
            packId = String.format("%s%s", "resources_", id);
            ServiceLocator.getProfileState().contentManager().addPackWithDuration(packId, duration);
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "unlockShopItems";
    }
}
