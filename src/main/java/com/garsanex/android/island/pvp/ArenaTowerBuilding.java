/*
 * An arena variant that, when collecting starts, registers a battle under its "pvp_arena" value
 * and reports status 1 for its object id. It never shows a badge and never clears sprites.
 */
package com.garsanex.android.island.pvp;

import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

public class ArenaTowerBuilding extends ArenaBuilding {

    public ArenaTowerBuilding(IslandMap map, String id) {
        super(map, id);
    }

    @Override
    public void startCollecting(){
        super.startCollecting();
        ServiceLocator.getSoundManager().addBattle(getDestroyTime());
        ServiceLocator.getSoundManager().setArenaStatus(1, getObjectId());
    }

    @Override
    public boolean getUpgradeFactor() {
        return false;
    }

    @Override
    public boolean clearSprites() {
        return false;
    }
}
