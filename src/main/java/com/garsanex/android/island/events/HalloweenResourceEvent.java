/*
 * Opens the competition dialog for this event and, when the event ends (status 1 or 2), removes
 * the achievement counter kept for each competition resource. refresh tags options with this
 * event's id and type before showing the dialog.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.dialogs.CompetitionDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class HalloweenResourceEvent extends EventActionBase implements EventHandler
{
    public HalloweenResourceEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "halloweenResourceCompetition";
    }

    @Override
    public String ignoreEvent()
    {
        return null;
    }

    @Override
    public void refresh() {
        options.put("eventId", eventId);
        options.put("eventType", "halloweenResourceCompetition");

        CompetitionDialog.show(options);
    }

    @Override
    public void setStatus(int status) {
        if (status == 1 || status == 2) {
            // The event's own resource list wins; the global competition config is used only when
            // the event has none, and if neither exists nothing is removed.
            ArrayList<String> resources = (ArrayList<String>)options.get("resources");
            if (resources == null)
                resources = (ArrayList<String>)GameConfig.getInstance().getCompetitionsForEvents().get("resources");

            if (resources != null) {
                for (String resource : resources)
                    AchievementManager.getInstance().removeCounter(getResourceName(resource));
            }
        }
    }

    /**
     * The counter key is built from the resource and this event's id.
     */
    public String getResourceName(String resource) {
        return CompetitionDialog.countKey(resource, eventId);
    }
}
