/*
 * Handles the "unlockPacks" action by unlocking each pack in "itemPacks" through the user
 * profile's reward provider.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockPacksActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "unlockPacks";
    }

    @Override
    public boolean handle(HashMap<String, Object> data) {
        ArrayList<HashMap<String, Object>> packs = (ArrayList<HashMap<String, Object>>)
                data.get("itemPacks");
        Integer dur = (Integer) data.get("duration");
        for (HashMap<String, Object> pack : packs) {
            String id = (String) pack.get("id");
            Integer duration = (Integer) pack.get("duration");
            // A missing duration never skips a pack here: the pack's duration comes first, then
            // the top-level one, then 0, so {"id":"a"} with no durations unlocks "a" with 0.
            if (duration == null) {
                duration = (dur != null) ? dur : 0;
            }
            ServiceLocator.getUserProfile().getRewardProvider().unlockPack(id, duration.intValue());
        }
        return true;
    }
}
