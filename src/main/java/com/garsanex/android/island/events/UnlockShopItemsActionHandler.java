/*
 * Handles the "unlockShopItems" action by turning each listed pack into unlock calls on the user
 * profile's reward provider, and always returns true.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockShopItemsActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "unlockShopItems";
    }

    @Override
    public boolean handle(HashMap<String, Object> data) {
        // each pack id is unlocked both as a buildings pack and as a resources pack
        ArrayList<HashMap<String, Object>> packs = (ArrayList<HashMap<String, Object>>) data.get("itemPacks");
        Integer dur = (Integer) data.get("duration");
        for (HashMap<String, Object> pack : packs) {
            String id = (String) pack.get("id");
            Integer duration = (Integer) pack.get("duration");
            if (duration == null) {
                duration = dur;
            }
            // A pack with no duration of its own and no top-level duration is skipped silently, so
            // neither of its derived packs is unlocked.
            if (duration == null) {
                continue;
            }
            // For id "forest" this yields "buildings_forest", and the call below yields
            // "resources_forest", both with the same duration.
            String buildingsPackId = String.format("%s%s", "buildings_", id);
            ServiceLocator.getUserProfile().getRewardProvider().unlockPack(buildingsPackId, duration.intValue());

            String resourcesPackId = String.format("%s%s", "resources_", id);
            ServiceLocator.getUserProfile().getRewardProvider().unlockPack(resourcesPackId, duration.intValue());
        }
        return true;
    }
}
