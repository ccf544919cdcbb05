/*
 * Handles the "unlockPacks" network action by adding each listed pack id to the content manager
 * with a duration, then returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockPacksActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        final ArrayList<HashMap<String, Object>> packs = (ArrayList) action.get("itemPacks");
        final Integer defaultDuration = (Integer) action.get("duration");
        for (HashMap<String, Object> pack : packs) {
            final String packId = (String) pack.get("id");
            Integer duration = (Integer) pack.get("duration");
            if (duration == null) {
                // When neither the pack nor the action gives a duration, this falls back to 0
                // rather than skipping, so every listed pack is added.
                duration = defaultDuration != null ? defaultDuration : 0;
            }
            ServiceLocator.getProfileState().contentManager().addPackWithDuration(packId, duration);
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "unlockPacks";
    }
}
