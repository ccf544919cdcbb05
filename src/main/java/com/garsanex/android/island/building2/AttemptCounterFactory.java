/*
 * Counts how often each label is requested and returns a new HiddenBuilding every time, hidden
 * once that label's count passes the building's own maximum.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.building.HiddenBuilding;

import java.util.HashMap;

public class AttemptCounterFactory implements NpcFactory {
    private HashMap<String, Integer> counts = new HashMap<String, Integer>();

    @Override
    public Building createNpc(IslandMap islandController, String label) {
        Integer count = counts.get(label);
        // The first request of a label stores 1; with a maximum of 2, the third request is hidden.
        count = new Integer(count == null ? 1 : count + 1);
        counts.put(label, count);
        HiddenBuilding hiddenBuilding = new HiddenBuilding(islandController, label);
        // Hide once the label was requested more often than allowed
        hiddenBuilding.setHidden(count > hiddenBuilding.getMaxCount());
        return hiddenBuilding;
    }
}
