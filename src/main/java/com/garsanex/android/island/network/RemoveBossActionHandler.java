/*
 * Handles the server's "removeBoss" action. It removes the boss whose id is under "bossId" and
 * marks the active event under "eventId" as expired, then calls notifyEvents so event listeners
 * see the change. Each step runs only when its lookup finds something, so an action may carry only
 * one of the two ids.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class RemoveBossActionHandler  implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        // String.valueOf turns a missing "bossId" into the text "null", which is then looked up
        // like any other id.
        String bossId = String.valueOf(action.get("bossId"));
        int eventId = AndroidHelpers.getIntValue(action.get("eventId"));
        Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(bossId);
        if(boss!=null){
            ServiceLocator.getProfileState().getBossManager().bossRemove(boss,true);
        }
        Event event = ServiceLocator.getEvents().getActiveEventByID(eventId);
        if(event != null) {
            event.setStatus(Event.EVENT_STATUS_EXPIRED);
            ServiceLocator.getEvents().notifyEvents();
        }
        return false;
    }

    public String actionCanProcess() {
        return "removeBoss";
    }
}
