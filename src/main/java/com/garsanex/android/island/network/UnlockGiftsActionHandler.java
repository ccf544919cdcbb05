/*
 * Handles the "unlockGifts" network action. For each entry in "itemPacks", it adds that pack id to
 * the content manager for the pack's own duration, or for the action-level duration when the pack
 * has none. Every pack outcome is logged, and the method returns true.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockGiftsActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        final ArrayList<HashMap<String, Object>> packs = (ArrayList)action.get("itemPacks");
        // The action-level fallback duration, which may itself be absent.
        final Integer defaultDuration = (Integer)action.get("duration");
        for (HashMap<String, Object> pack : packs) {
            final String packId = (String)pack.get("id");
            Integer duration = (Integer)pack.get("duration");
            // With neither duration present, the pack is skipped.
            if (duration == null) {
                duration = defaultDuration;
            }
            if (duration == null) {
                Log.e("UnlockGiftsActionHandler","packId: " + packId + " has no duration");
                continue;
            }
            ServiceLocator.getProfileState().contentManager().addPackWithDuration(packId, duration);
            Log.e("UnlockGiftsActionHandler","packId: " + packId + " has added");
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "unlockGifts";
    }
}
