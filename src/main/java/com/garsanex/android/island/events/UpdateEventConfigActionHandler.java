/*
 * Handles the "updateEventConfig" action by replacing the options of a stored game event with the
 * options sent in the message, and returns false in every case, including after an update.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class UpdateEventConfigActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "updateEventConfig";
    }

    @Override
    public boolean handle(HashMap<String, Object> data) {
        HashMap<String, Object> options;
        int eventId;
        try {
            options = (HashMap<String, Object>) data.get("options");
            // eventId must arrive as a numeric string; an Integer, a missing value or non-numeric
            // text throws an exception that is caught below and turned into false.
            eventId = Integer.parseInt((String) data.get("eventId"));
            if (eventId == -1 || options == null) {
                return false;
            }
        } catch (ClassCastException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        GameEvent e = ServiceLocator.getItemRepository().getEvent(eventId);
        // When no event is found for the id, nothing is changed.
        if (e != null) {
            // a chestPursuit event keeps its purchase state across config updates
            if (e.getType().equals("chestPursuit") && e.getOptions() != null) {
                if (e.getOptions().containsKey("bought")) {
                    // Copies the stored "bought" value into the incoming map, so the new options
                    // keep it even when the message omits it.
                    options.put("bought", e.getOptions().get("bought"));
                }

            }

            e.setOptions(options);
        }
        return false;
    }
}
