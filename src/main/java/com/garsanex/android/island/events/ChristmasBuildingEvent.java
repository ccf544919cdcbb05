/*
 * Runs a Christmas event that puts a snowman badge on the pier building while it is active and
 * swaps it for a null badge when it ends. Status 0 places the badge and places it again on every
 * map load; statuses 1 and 2 unregister that listener and clear the badge. Arriving at the badge
 * or refreshing the event opens ChristmasBuildingDialog with the time left until the event's end.
 * getConditions reports the player's current count of the xmas_paper_angel resource.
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
import com.garsanex.android.island.dialogs.ChristmasBuildingDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ChristmasBuildingEvent extends EventActionBase implements ConditionalEventHandler
{
    private EventListener mapLoadedListener;

    @Override
    public Object getConditions()
    {
        return this.buildRewardList();
    }

    @Override
    public String getName2()
    {
        return "christmasBuilding";
    }

    public ChristmasBuildingEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_christmas_building.png";
    }

    private void placeSnowman()
    {
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjects();
        // Nothing is placed while the controller is dirty or mid-tick; the next map load tries
        // again.
        if(ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick()!=0)
            return;

        final BrokenPierBuilding pier = (BrokenPierBuilding) objects.findById("pier");
        // A true getBaseCost() on the pier skips the badge.
        if(pier.getBaseCost()){
            return;
        }

        pier.addPierBadge("pier_xmas_snowman", new ArrivalListener() {
            @Override
            public void onArrive() {
                // The dialog opens only if the controller is not dirty at arrival time.
                if(!ServiceLocator.getGameController().isDirty())
                {
                    // The event's end time minus GameTimer's current time, truncated to a long.
                    long timeLeft = (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime());

                    ChristmasBuildingDialog.start(timeLeft);
                }
            }

            @Override
            public void onLeave() {
            }
        });
    }


    @Override
    public void refresh()
    {
        long timeLeft = (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime());

        ChristmasBuildingDialog.start(timeLeft);
    }

    @Override
    public void setStatus(int status)
    {
        if(status==0)
        {
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    placeSnowman();
                }
            };

            EventBus.getInstance().addListener(mapLoadedListener);


            placeSnowman();
        }
        else if(status==1 || status==2)
        {
            EventBus.getInstance().removeListener(mapLoadedListener);

            removeSnowman();
        }
    }

    private void removeSnowman()
    {
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjects();
        BrokenPierBuilding pier = (BrokenPierBuilding) objects.findById("pier");

        if(pier != null)
        {
            // Passes a null badge and listener to the pier in place of the snowman set by
            // placeSnowman.
            pier.addPierBadge((String) null, (ArrivalListener) null);
        }


    }

    /**
     * Builds one map per listed resource tag, here only xmas_paper_angel, each holding type
     * "resource", the tag as subtype and the player's count under current.
     */
    public ArrayList<HashMap<String,Object>> buildRewardList()
    {
        ArrayList<HashMap<String,Object>>rewards = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("xmas_paper_angel");

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        for(String tag : resources){
            HashMap<String,Object> rewardParams = new HashMap<String, Object>();
            rewardParams.put("type","resource");
            rewardParams.put("subtype",tag);
            rewardParams.put("current", resourceManager.getResourceCount(tag));

            rewards.add(rewardParams);
        }

        return rewards;
    }
}
