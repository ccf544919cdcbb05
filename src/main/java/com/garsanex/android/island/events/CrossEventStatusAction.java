/*
 * Routes a "crossEventStatusAction" to the event found by its "eventId" and passes that action's
 * "progress" map, keyed by phase id, to the event's CrossEvent handler. It returns false when no
 * event has that id.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class CrossEventStatusAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "crossEventStatusAction";
    }

    @Override
    public boolean handle(HashMap<String, Object> action) {
        int eventId = CommonUtils.toInt(action.get("eventId"));
        HashMap<String, Object> progress = (HashMap<String, Object>) action.get("progress");

        GameEvent e = ServiceLocator.getItemRepository().getEvent(eventId);
        if (e != null)
        {
            // The cast assumes that the event with this id is handled by a CrossEvent.
            CrossEvent crossEvent = (CrossEvent) e.getHandler();
            crossEvent.applyProgress(progress);
            return true;
        }
        return false;
    }
}
