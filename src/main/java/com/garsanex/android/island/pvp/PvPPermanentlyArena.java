/*
 * An arena variant that, once construction ends, registers its PvP id with the manager and has the
 * manager mark it active. It never shows a badge, and it never allows payment, whatever its
 * status.
 */
package com.garsanex.android.island.pvp;

import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

public class PvPPermanentlyArena extends PvPArena {

    public PvPPermanentlyArena(LogicMap map, String name) {
        super(map, name);
    }

    @Override
    public void buildEnd() {
        super.buildEnd();

        //открытие постоянной арены
        ServiceLocator.getPvPManager().addPvP(getPvPArenaId());
        ServiceLocator.getPvPManager().setArenaStatus(ARENA_STATUS_ACTIVE, name());
    }



    @Override
    public boolean canPay() {
        return false;
    }

    @Override
    public boolean needBadge() {
        return false;
    }

}
