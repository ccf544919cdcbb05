/*
 * Event with no status handling. Its refresh opens a timer dialog with the event options and the
 * remaining time, which is the event's end time minus the current game time.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.dialogs.TimerDialog;

import java.util.HashMap;

public class March8Pack extends BaseEvent implements EventHandler {


    /**
     * Read once, when the class is initialized, from the "march8" entry of the game's event
     * configuration.
     */
    public static HashMap<String, Object> config = (HashMap<String, Object>) GameConfig.getEvents().get("march8");

    public March8Pack(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "march8";
    }

    @Override
    public void setStatus(int i) {
       }

    @Override
    public String ignoreEvent() {
        return "events/march8_event_icon.png";
    }

    @Override
    public void refresh() {
        long timeLeft = (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime());
        TimerDialog.show(timeLeft, options);
    }
}
