/*
 * Wraps a base building with a hidden flag: while hidden it reports no collected amount and no
 * bonuses, and a hidden building saved in state 3 first restarts its state clock at the current
 * time with status 0.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;

import java.util.ArrayList;
import java.util.HashMap;

public class HiddenBuilding extends Building {

    private boolean hidden;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public HiddenBuilding(IslandMap map, String name) {
        super(map, name);
    }

    @Override
    public HashMap<String, Object> toSaveMap() {

        // This runs before super.toSaveMap, so the saved map already holds the reset start time
        // and status.
        if (hidden && getState() == 3) {
            stateStartTime = GameTimer.getCurrentTime();
            status = 0;
        }
        HashMap<String, Object> data = super.toSaveMap();
        return data;
    }

    @Override
    public int getCollectedAmount() {
        if (hidden)
            return 0;
        else
            return super.getCollectedAmount();
    }

    @Override
    public boolean clearSprites() {
        return super.clearSprites();
    }

    @Override
    public ArrayList<Object> getBonuses() {
        if (hidden)
            return null;
        else
            return super.getBonuses();
    }

}
