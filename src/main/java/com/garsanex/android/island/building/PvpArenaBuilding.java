/*
 * Extends the arena building so that, when collecting starts while an active "pvpArena" event
 * targets this building, it calls shiftStartTime(1) and adds default snow to the scene. If a
 * matching pvpArena event is also found by getEvents, it calls getOrigPrice and requests a badge
 * as well.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.events.PvpArenaWalkers;
import com.garsanex.android.island.pvp.ArenaBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class PvpArenaBuilding extends ArenaBuilding {
    public PvpArenaBuilding(IslandMap gridRef, String buildingName) {
        super(gridRef, buildingName);
        // The badge offset is set to -7 and 7 on its two axes.
        badgeOffset.a = -7.0f;
        badgeOffset.b = 7.0f;

    }

    @Override
    public void startCollecting() {
        super.startCollecting();
        GameEvent event = ServiceLocator.getItemRepository().getActiveEvent("pvpArena");
        // The event's handler must be a PvpArenaWalkers, and its target id is compared with
        // getDestroyTime() using equals.
        if (event != null && ((PvpArenaWalkers) event.getHandler()).getTargetId().equals(getDestroyTime())) {
            shiftStartTime(1);
            if (hasPvpArena()) {
                getOrigPrice();
                setNeedBadge(true);
            }
            IslandScene.getInstance().addDefaultSnow();
        }
    }

    public boolean hasPvpArena() {
        boolean hasPvpArena = false;
        // Scans the pvpArena events fetched with false as the second argument and stops at the
        // first whose handler targets this building.
        ArrayList<GameEvent> events = ServiceLocator.getItemRepository().getEvents("pvpArena", false);
        for (GameEvent event : events) {
            if (((PvpArenaWalkers) event.getHandler()).getTargetId().equals(getDestroyTime())) {
                hasPvpArena = true;
                break;
            }
        }
        return hasPvpArena;
    }
}
