/*
 * Handles the Halloween resource-competition event. When the event completes, expires or is
 * removed, the achievement counter for each competition resource is deleted. The icon action opens
 * the shared competition window with the event id and type added to the options.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.ui.CompetitionForEventWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class CompetitionForHalloween14EventHandler extends EventHandler implements EventHandlerInterface{
    public final static String eventType = "halloweenResourceCompetition";

    public CompetitionForHalloween14EventHandler(int eventID, HashMap<String, Object> options) {
        super(eventID, options);
    }

    @Override
    public void setStatus(int status) {
        if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            ArrayList<String> resources = (ArrayList<String>) mOptions.get("resources");
            if(resources == null) {
                // Unlike the general competition handler, the fallback reads "resources" straight
                // from the top-level competitions-for-events map, not from an entry keyed by
                // subtype.
                resources = (ArrayList<String>) StaticInfo.instance().getCompetitionsForEvents().get("resources");
            }
            if(resources != null) {
                for (String resource : resources) {
                    AchievementsLogic.sharedLogic().removeValue(getCounterForUpload(resource));
                }
            }

        }
    }

    @Override
    public void iconAction() {
        mOptions.put("eventId", mEventId);
        // Adds the event type alongside the id; the general competition handler adds only the id.
        mOptions.put("eventType", eventType);
        CompetitionForEventWindow.show(mOptions);
    }

    @Override
    public String iconName() {
        return null;
    }

    @Override
    public String type() {
        return eventType;
    }

    public String getCounterForUpload(String resource)
    {
        return CompetitionForEventWindow.getCounter(resource, mEventId);
    }
}
