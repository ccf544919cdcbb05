/*
 * Runs a birthday event through a pulsing pier badge and the event icon, and both open a window
 * showing the seconds left until the event ends. Activation adds the badge and re-adds it on each
 * "NotifyMapLoaded" notification. Completion, expiry or removal unsubscribes, removes the badge
 * and deletes from the warehouse any resources listed under "removeResources" in the static event
 * description. getStatus reports the counts of four event resources.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Thanksgiving14Window;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;

public class Birthday15EventHandler extends EventHandler implements EventHandlerInterfaceEx{
    public static final String eventType = "birthday15";
    /**
     * Held so that the observer subscribed on activation can be unsubscribed in the end states.
     */
    private NotificationObserver mMapLoadedObserver;
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get("birthday15");
    public String iconName() {
        return "events/event_easter.png";
    }
    public String type() {return eventType;}

    public Birthday15EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        mOptions.put("disableBuildingsButton", "false");
        mOptions.put("disableResourcesButton", "false");
    }

    public void setStatus(int status) {

        // Adds the badge now and subscribes so that a reloaded map gets it back.
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mManager.event(mEventId);
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            start();
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            stop();
        }
    }

    private void start()
    {
        addBadge();
    }

    private void stop()
    {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            pier.removeBadge();
        }
        // The cleanup is driven by the static description, so if "removeResources" is absent, no
        // resources are removed.
        if(removableResources() != null)
        {
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
        }
    }

    /**
     * Returns the list as stored in the event description, or null when the key is missing.
     */
    private ArrayList<String> removableResources()
    {
        ArrayList<String> res = (ArrayList<String>) sEventDesc.get("removeResources");

        if (res == null)
            return null;

        return res;
    }

    private void addBadge() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        // No badge in guest mode, and the hasBadge check keeps repeated map loads from adding a
        // second one.
        if(ServiceLocator.getGameService().isGuestMode()) return;
        if (pier != null && !pier.hasBadge()) {
            pier.setBadge("pier_birthday.png", false, new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    if(!ServiceLocator.getGameService().isGuestMode()) {
                        AndroidHelpers.getLongValue(mManager.event(mEventId).activationTime() / 1000);
                        // The remaining time subtracts the current time in seconds, so timeEnd is
                        // treated as seconds: an end of 1000 at a current time of 400 gives 600.
                        long timeToNearestEnd = AndroidHelpers.getLongValue(mManager.event(mEventId).timeEnd());
                        int timeRemaining = AndroidHelpers.getIntValue(timeToNearestEnd - System.currentTimeMillis() / 1000);
                        Thanksgiving14Window.show(timeRemaining,"birthday15");
                    }
                }

                @Override
                public void onShouldBeRemoved() {

                }
            });
            ClickableImage badge = pier.getBadge();
            if (badge != null) {
                // Pulses forever between scale 0.65 (reached over 0.8 s) and 0.8 (reached over
                // 0.65 s).
                badge.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.8f, 0.65f), CCScaleTo.action(0.65f, 0.8f))));
            }
        }
    }

    public void iconAction() {
        // Uses the same remaining-seconds calculation as the badge tap, and does nothing for
        // guests.
        if(!ServiceLocator.getGameService().isGuestMode())
        {
            AndroidHelpers.getLongValue(mManager.event(mEventId).activationTime()/1000);
            long timeToNearestEnd = AndroidHelpers.getLongValue(mManager.event(mEventId).timeEnd());
            int timeRemaining = AndroidHelpers.getIntValue(timeToNearestEnd - System.currentTimeMillis() / 1000);
            Thanksgiving14Window.show(timeRemaining,"birthday15");
        }
    }
    /**
     * Returns the current count of each of the four event resources, in fixed order.
     */
    public ArrayList<HashMap<String, Object>> getStatus() {

        ArrayList<HashMap<String, Object>> progress = new ArrayList<>();

        ArrayList<String> res = new ArrayList<>();
        res.add("piece_of_pie");
        res.add("birthday_ball");
        res.add("dessert");
        res.add("batch_box");

        ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();

        for (String name : res) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("type","resource");
            info.put("subtype",name);
            info.put("current",resources.resourceCount(name));
            progress.add(info);
        }

        return progress;
    }
}
