/*
 * Handles the "unlockGifts" action by unlocking every pack listed in "itemPacks" through the
 * reward provider of the user profile.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockGiftsActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "unlockGifts";
    }

    @Override
    public boolean handle(HashMap<String, Object> data) {
        ArrayList<HashMap<String, Object>> packs = (ArrayList) data.get("itemPacks");
        Integer dur = (Integer) data.get("duration");
        // A pack's own "duration" takes precedence, and the top-level "duration" is the fallback
        // for packs without one.
        for (HashMap<String, Object> pack : packs) {
            String id = (String) pack.get("id");
            Integer duration = (Integer) pack.get("duration");
            if (duration == null) {
                duration = dur;
            }
            // When neither duration is set, for example pack {"id":"a"} with no top-level
            // duration, the pack is logged and skipped, and the method still returns true.
            if (duration == null) {
                Log.e("UnlockGiftsActionHandler", "packId: " + id + " has no duration");
                continue;
            }
            ServiceLocator.getUserProfile().getRewardProvider().unlockPack(id, duration.intValue());
            Log.e("UnlockGiftsActionHandler", "packId: " + id + " has added");
        }
        return true;
    }
}
