/*
 * While the event is in status 0, a snowman badge sits on the first island's pier and is put back
 * after every "NotifyMapLoaded" event. Arriving at that badge opens the Christmas window with the
 * time left until the event's end, which is the end time minus GameTimer's current time. Status 1
 * or 2 unregisters that listener and clears the badge, so setStatus(0) has to run first for the
 * listener reference to exist. The event's conditions are the player's current count of one
 * resource, built by getResourceRewards.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.ChristmasBuildingWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ChristmasBuildingEvent2 extends EventActionBase implements ConditionalEventHandler
{

    /**
     * Holds the one listener instance that setStatus(0) registers, so that status 1 or 2 can
     * remove that same instance; it is null until status 0 is set.
     */
    private EventListener mapLoadedListener;

    public ChristmasBuildingEvent2(int eveneId, HashMap<String, Object> options)
    {
        super(eveneId, options);
    }

    @Override
    public String getName2()
    {
        return "christmasBuilding13";
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_christmas_building.png";
    }

    /**
     * Adds the badge only outside visit mode, on island index 0, and when the pier is not busy;
     * the pier is looked up by id "pier" and cast without a null check, so it must exist on that
     * island.
     */
    private void addSnowmanBuilding()
    {
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        if(ServiceLocator.getGameController().isVisitMode())
            return;
        if(ServiceLocator.getGameController().getCurrentIslandIndex()!=0)
            return;
        BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
        if(pier.isBusy())
            return;
        pier.addPierBadge("pier_xmas_snowman", new ArrivalListener()
        {
            @Override
            public void onArrive()
            {
                // Visit mode is checked again on arrival because it can change between placing the
                // badge and the arrival callback.
                if(ServiceLocator.getGameController().isVisitMode())
                    return;
                    // The cast to long drops any fraction of the remaining time, e.g. an end of
                    // 1000.7 and a current time of 400.2 give 600.5, passed as 600.
                    ChristmasBuildingWindow.show((long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()));
            }

            @Override
            public void onLeave()
            {
            }
        });
    }


    @Override
    public void refresh()
    {
        // Opens the window directly, without the visit-mode, island or pier checks used for the
        // badge.
        ChristmasBuildingWindow.show((long)(eventManager.getEvent(eventId).getEndTime()-GameTimer.getCurrentTime()));
    }

    @Override
    public void setStatus(int newState)
    {
        if (newState == 0)
        {
            // Every later map load rebuilds the badge through this listener, and the direct call
            // below covers the map that is already loaded.
            mapLoadedListener = new EventListener("NotifyMapLoaded")
            {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    addSnowmanBuilding();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);
            addSnowmanBuilding();
        } else if ((newState == 1) || (newState == 2))
        {
            EventBus.getInstance().removeListener(mapLoadedListener);
            removeSnowmanBuilding();
        }
    }

    /**
     * Returns one map per listed resource, e.g. {type: "resource", subtype: "xmas_paper_angel",
     * current: amount held}, with the amount read from the user profile's ResourceManager at call
     * time.
     */
    public ArrayList<HashMap<String,Object>> getResourceRewards()
    {
        ArrayList<HashMap<String, Object>> rewards = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> paper = new ArrayList<String>();
        paper.add("xmas_paper_angel");
        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for(String common: paper)
        {
            HashMap<String, Object> ingredient = new HashMap<String, Object>();
            ingredient.put("type", "resource");
            ingredient.put("subtype", common);
            ingredient.put("current", rm.getResourceCount(common));
            rewards.add(ingredient);
        }
        return rewards;
    }

    @Override
    public Object getConditions()
    {
        return getResourceRewards();
    }

    /**
     * Looks the pier up again and does nothing if it is absent; passing null for both the badge
     * name and the listener replaces the snowman badge.
     */
    private void removeSnowmanBuilding()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if(pier!=null)
            pier.addPierBadge(null,null);
    }
}
