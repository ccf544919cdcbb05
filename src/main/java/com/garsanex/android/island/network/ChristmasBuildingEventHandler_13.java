/*
 * Shows an event badge on the pier building while this Christmas event is active, and clears it
 * when the event ends. When the status becomes active, a map-loaded observer is registered and the
 * badge is applied at once. Each later map load applies the badge again. Touching the badge opens
 * the Christmas building view with the time left until the event ends. On completion, expiry or
 * old-event removal, the observer is unregistered and the pier badge is cleared. getStatus reports
 * the player's count of the one tracked resource.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ChristmasBuildingView_13;

import java.util.ArrayList;
import java.util.HashMap;

public class ChristmasBuildingEventHandler_13 extends EventHandler implements EventHandlerInterfaceEx{
    /**
     * Created only when the status becomes active, and kept so that the same instance can be
     * unregistered when the event ends.
     */
    private NotificationObserver mMapLoadedObserver;
    public final static String eventType = "christmasBuilding13";

    public ChristmasBuildingEventHandler_13(int eventID, HashMap<String, Object> options) {
        super(eventID, options);
    }

    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            // Map loads re-run showUI, so the badge returns after the map is rebuilt.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {

                    showUI();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            // Applies the badge right away as well, because the map may already be loaded when the
            // event turns active.
            showUI();
        }

        if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // Unregistering stops later map loads from re-adding the badge that stop() clears.
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            stop();
        }
    }

    /**
     * Adds the badge only outside guest mode and only on map index 0. The badge is skipped if the
     * pier already has one, so repeated map-loaded notifications do not replace it.
     */
    private void showUI() {
        PierBuilding b = null;
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();


        if(!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            // The building stored under "pier" must be a PierBuilding, or this cast throws
            // ClassCastException.
            b = (PierBuilding)buildings.get("pier");
            if(!b.hasBadge()) {
                b.setAnimatedBadge("pier_xmas_snowman", new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        // Guest mode is checked again at touch time, because it can change after
                        // the badge was set. Time left is timeEnd minus now, truncated to long:
                        // for example, 1000.0 minus 400.5 gives 599.
                        if(!ServiceLocator.getGameService().isGuestMode())
                            ChristmasBuildingView_13.show((long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()));
                    }

                    @Override
                    public void onShouldBeRemoved() {

                    }
                });
            }
        }
    }

    /**
     * Clears the badge whatever the map index or guest mode, unlike showUI. A null-or-missing pier
     * is simply skipped.
     */
    private void stop() {
        PierBuilding b = null;
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

        b = (PierBuilding)buildings.get("pier");

        if(b != null) {
            b.setAnimatedBadge(null, null);
        }
    }

    @Override
    public void iconAction() {
        // Uses the same time-left value as the badge touch, but with no guest-mode check.
        ChristmasBuildingView_13.show((long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()));
    }

    @Override
    public String iconName() {
        return "events/event_christmas_building.png";
    }

    @Override
    public String type() {
        return eventType;
    }

    /**
     * Returns one map per tracked resource, with keys type "resource", subtype set to the resource
     * name, and current set to the player's count from the profile's ResourceManager.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getStatus() {
        ArrayList<HashMap<String, Object>> status = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> symbols = new ArrayList<String>();

        symbols.add("xmas_paper_angel");

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        for( String resource: symbols) {
            HashMap<String, Object> sub = new HashMap<String, Object>();
            sub.put("type", "resource");
            sub.put("subtype", resource);
            sub.put("current", rm.resourceCount(resource));
            status.add(sub);
        }
        return status;
    }
}
