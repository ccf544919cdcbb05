/*
 * Handles resource-competition events, using the shared options map as state. For the
 * "xmasResourceCompetition15" subtype, activation registers observers for building placement and
 * cancellation. Those observers turn a pending "xmas_tree_placing_start" flag in the options into
 * "xmas_tree_built" once a tree is placed. When the event completes, expires or is removed, the
 * achievement counter for each competition resource is deleted. The xmas observers are also
 * unregistered then. The resource list comes from the options, or else from static competition
 * info keyed by subtype.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.ui.CompetitionForEventWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class CompetitionForEventHandler extends EventHandler implements EventHandlerInterface{
    public final static String eventType = "resourcesCompetition";

    public CompetitionForEventHandler(int eventID, HashMap<String, Object> options) {
        super(eventID, options);
    }

    @Override
    public void setStatus(int status) {
        if(status == Event.EVENT_STATUS_ACTIVE)
        {
            // Only this subtype tracks tree placement. getSubType returns "" when the key is
            // absent, so other competitions register nothing.
            if(getSubType().equals("xmasResourceCompetition15")) {
                mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
                    @Override
                    public void onMessage(Object sender, Object data) {
                        HashMap<String, Object> args = (HashMap<String, Object>)data;

                        boolean placed = AndroidHelpers.getBooleanValue(args.get("placed"));
                        int state = AndroidHelpers.getIntValue(args.get("state"));

                        // Only notifications with placed true and state 2 count; any other state
                        // is ignored.
                        if(placed && state == 2) {
                            Building b = (Building)args.get("building");
                            if(b.name() != null && b.name().equals("xmas_tree")) {
                                // This class only reads and clears the start flag; it never sets
                                // it to true. A tree placed without the flag set therefore does
                                // not mark the tree as built.
                                boolean xmas_tree_placing_start = AndroidHelpers.getBooleanValue(mOptions.get("xmas_tree_placing_start"));
                                if(xmas_tree_placing_start) {
                                    mOptions.put("xmas_tree_built", true);
                                    mOptions.put("xmas_tree_placing_start", false);
                                }
                            }
                        }
                    }
                };
                NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

                mBuildingCancelObserver = new NotificationObserver("NotifyCancelBuilding") {
                    @Override
                    public void onMessage(Object sender, Object data) {
                        // Any building cancellation clears the pending start. A following tree
                        // placement counts only if the flag is set again.
                        mOptions.put("xmas_tree_placing_start", false);
                    }
                };
                NotificationCenter.defaultCenter().addObserver(mBuildingCancelObserver);
            }

        }
        if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            ArrayList<String> resources = (ArrayList<String>) mOptions.get("resources");
            // Without a resource list in the options, the list is looked up in static competition
            // info by the eventSubtype value; a missing key becomes the string "null" and is
            // skipped.
            if(resources == null) {
                String compId = String.valueOf(mOptions.get("eventSubtype"));
                if (!compId.equals("null")) {
                    HashMap<String, Object> competitionInfo = (HashMap<String, Object>) StaticInfo.instance().getCompetitionsForEvents().get(compId);
                    if (competitionInfo != null)
                        resources = (ArrayList<String>) competitionInfo.get("resources");
                }
            }
            if(resources != null) {
                for (String resource : resources) {
                    // Each counter key is built by CompetitionForEventWindow.getCounter from the
                    // resource and this event id. This removes the values stored under those keys
                    // for this event only.
                    AchievementsLogic.sharedLogic().removeValue(getCounterForUpload(resource));
                }
            }

            // Uses the same subtype test as registration, so observers are removed only when they
            // were added.
            if(getSubType().equals("xmasResourceCompetition15")) {
                NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
                NotificationCenter.defaultCenter().removeObserver(mBuildingCancelObserver);
            }
        }
    }

    @Override
    public void iconAction() {
        // Writes the event id into the shared options map itself before passing it to the window,
        // so the entry stays there afterwards.
        mOptions.put("eventId", mEventId);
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

    /**
     * Returns "" rather than null, so callers can call equals directly. A non-String value under
     * "eventSubtype" throws ClassCastException.
     */
    public String getSubType() {
        if((mOptions != null) && (mOptions.containsKey("eventSubtype"))) {
            return (String)mOptions.get("eventSubtype");
        }
        return "";
    }

    public String getCounterForUpload(String resource)
    {
        return CompetitionForEventWindow.getCounter(resource, mEventId);
    }

    /**
     * Stay null unless the status became active for the xmas subtype.
     */
    NotificationObserver mBuildingPlacedObserver;
    NotificationObserver mBuildingCancelObserver;
}
