/*
 * Routes "crossEventStatusAction" server messages to the cross-event handler of the active event
 * with the given id. The message's progress map is passed to updateProgress, and the method
 * returns true. It returns false, changing nothing, when no active event has that id.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class CrossEventStatusActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> params) {
        int eventId = AndroidHelpers.getIntValue(params.get("eventId"));
        HashMap<String, Object> progress = (HashMap<String, Object>)params.get("progress");
        Event e = ServiceLocator.getEvents().getActiveEventByID(eventId);
        if (e != null) {
            // The event's handler must be a CrossEventHandler, or this cast throws
            // ClassCastException.
            CrossEventHandler handler = (CrossEventHandler) e.handler();
            handler.updateProgress(progress);
            return true;
        }
        return false;
    }

    @Override
    public String actionCanProcess() {
        return "crossEventStatusAction";
    }
}
