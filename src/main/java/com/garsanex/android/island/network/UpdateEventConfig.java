/*
 * Handles "updateEventConfig" by replacing the options of an active event, looked up by id, with
 * the options sent by the server.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class UpdateEventConfig implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        HashMap<String, Object> options;
        int eventId;
        try {
            options = (HashMap<String, Object>) action.get("options");
            // eventId must arrive as a numeric string; a missing or non-numeric one returns false.
            eventId = Integer.parseInt( (String)  action.get("eventId"));
        }catch (ClassCastException | NumberFormatException ex)
        {
            ex.printStackTrace();
            return false;
        }
        // An event id of -1 or missing options rejects the action before any lookup.
        if (eventId == -1 || options == null)
            return false;

        Event event = ServiceLocator.getEvents().getActiveEventByID(eventId);
        if (event == null)
            return false;

        // For chestPursuit events, the existing "bought" value is copied into the incoming
        // options, so the replacement keeps it.
        if(event.getType().equals("chestPursuit")) {
            if (event.getOptions() != null && event.getOptions().containsKey("bought"))
                options.put("bought", event.getOptions().get("bought"));
        }
        event.setOption(options);
        // The result is false on every path, including after the options have been replaced.
        return false;
    }

    @Override
    public String actionCanProcess() {
        return "updateEventConfig";
    }
}
