/*
 * An arena variant whose badge offset is set to (-7, 7). After building ends, if the active
 * "pvpArena" event targets this arena's id, it sets arena status 1 and starts a snowfall effect.
 * It also adds a static badge when eventIsEnable finds a matching event.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.PvPArenaEventHandler;
import com.garsanex.android.island.pvp.PvPArena;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class PvPArenaWinterGame extends PvPArena {

    public PvPArenaWinterGame(LogicMap _Map, String _Name) {
        super(_Map, _Name);
        mBadgeOffset.x = -7.0f;
        // -7 times -1, so y becomes 7.0.
        mBadgeOffset.y = -7.0f * -1.0f;
    }

    @Override
    public void buildEnd() {
        super.buildEnd();
        Event event = ServiceLocator.getEvents().getActiveEventByType("pvpArena");
        if (event != null) {
            PvPArenaEventHandler handler = (PvPArenaEventHandler) event.handler();
            // The handler is cast, so an event of this type must carry a PvPArenaEventHandler.
            if (handler.getPvPId().equals(getPvPArenaId())) {
                setArenaStatus(1);
                if(eventIsEnable()) {
                    addStaticBadge();
                    setNeedBadge(true);
                }
                // Runs whenever the active event matches, even when no badge is added.
                MainScene.instance().startObjfall("snow.png", 500, 28,"snowfall");
            }
        }
    }

    /**
     * Returns true on the first handler whose id equals this arena's; an empty list gives false.
     */
    public boolean eventIsEnable() {
        ArrayList<Event> events = ServiceLocator.getEvents().getActiveEventArrayByType("pvpArena", false);
        for(Event event : events) {
            PvPArenaEventHandler handler = (PvPArenaEventHandler) event.handler();
            if(handler.getPvPId().equals(getPvPArenaId()))
                return true;
        }
        return false;
    }
}
