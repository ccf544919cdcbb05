/*
 * Runs a Christmas building event by putting an animated snowman badge on the pier of the home
 * map. Tapping the badge or the event icon opens a view showing the seconds left until the event
 * ends. While the event is active, the badge is restored after every map load, and any end status
 * unregisters that observer and clears the badge. getStatus reports the player's count of the
 * event resource.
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
import com.garsanex.android.island.ui.ChristmasBuildingView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChristmasBuildingEventHandler extends EventHandler implements EventHandlerInterfaceEx {

    public static final String eventType = "christmasBuilding";

    private NotificationObserver mMapLoadedObserver;

    public ChristmasBuildingEventHandler(int eventId, HashMap<String, Object> data) {
        super(eventId, data);
    }

    /**
     * Skips guest mode and any map other than index 0. It leaves an existing pier badge alone, so
     * repeated map loads do not reset it.
     */
    private void showUI() {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

        if(ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0)
             return ;

        PierBuilding pier = (PierBuilding) buildings.get("pier");
        if (pier.hasBadge())
            return ;

        pier.setAnimatedBadge("pier_xmas_snowman", new MapTouchDelegate() {
            @Override
            public void onTouch() {
                // Touches in guest mode are ignored.
                if(ServiceLocator.getGameService().isGuestMode())
                    return;

                // Seconds left are the event's end time minus the current TimeSource time,
                // truncated to a long.
                long timeLeft = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                ChristmasBuildingView.show(timeLeft);
            }

            @Override
            public void onShouldBeRemoved() {
            }
        });
    }

    @Override
    public void iconAction() {
        long timeLeft = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
        ChristmasBuildingView.show(timeLeft);
    }

    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object owner, Object data) {
                    showUI();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            showUI();
        }
        else if ((status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)) {
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);

            stop();
        }
    }

    @Override
    public ArrayList<HashMap<String, Object>> getStatus() {
        ArrayList<HashMap<String, Object>> status = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("xmas_paper_angel");

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        for (String res: resources) {
            HashMap<String, Object> resourceStatus = new HashMap<String, Object>();

            resourceStatus.put("type", "resource");
            resourceStatus.put("subtype", res);
            resourceStatus.put("current", resourceManager.resourceCount(res));

            status.add(resourceStatus);
        }

        return status;
    }

    /**
     * Sets the pier's animated badge to null with no delegate, undoing showUI, and skips this when
     * the map has no pier.
     */
    private void stop() {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");
        if (pier != null)
            pier.setAnimatedBadge(null, null);
    }

    @Override
    public String iconName() {
        return "events/event_christmas_building.png";
    }

    @Override
    public String type() {
        return eventType;
    }
}
