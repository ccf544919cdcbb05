/*
 * Runs a birthday event by putting an animated badge on the pier while the event is active, and
 * the badge opens the event progress window. On activation, setStatus adds the badge and
 * subscribes to "NotifyMapLoaded" so the badge is added again after a map reload. Completion,
 * expiry or removal unsubscribes and takes the badge off. getStatus reports the counts of four
 * event resources for that window.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.HolidayProgressWindow3;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;

public class Birthday14EventHandler extends EventHandler implements EventHandlerInterfaceEx{
    public static final String eventType = "birthday14";
    /**
     * Held so that the observer registered on activation can be removed when the event ends.
     */
    private NotificationObserver mMapLoadedObserver;
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get("birthday14");
    public String iconName() {
        return "events/event_birthday_basket.png";
    }
    public String type() {return eventType;}

    public Birthday14EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        mOptions.put("disableBuildingsButton", "false");
        mOptions.put("disableResourcesButton", "false");
    }

    public void setStatus(int status) {

        if (status == Event.EVENT_STATUS_ACTIVE) {
            // The returned event is not used.
            mManager.event(mEventId);
            // The observer is added so a reloaded map gets its badge back.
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

    /**
     * Both activation and every map-loaded notification go through here, so adding the badge has
     * to be safe to repeat.
     */
    private void start()
    {
        addBadge();
    }

    private void stop()
    {
        // The pier is looked up on the current map each time, and nothing happens if the map has
        // no pier.
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            pier.removeBadge();
        }
    }

    /**
     * No badge is added in guest mode. The hasBadge check stops repeated map-loaded notifications
     * from stacking badges.
     */
    private void addBadge() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if(ServiceLocator.getGameService().isGuestMode()) return;
        if (pier != null && !pier.hasBadge()) {
            pier.setBadge("pier_birthday.png", false, new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    if(!ServiceLocator.getGameService().isGuestMode()) {
                        // The guest check runs again at tap time, since the badge may have been
                        // added before guest mode was entered.
                        HolidayProgressWindow3.show(mManager.event(mEventId).activationTime() / 1000,
                                mManager.event(mEventId).timeEnd(), "birthday14", mOptions);
                    }
                }

                @Override
                public void onShouldBeRemoved() {

                }
            });
            ClickableImage badge = pier.getBadge();
            if (badge != null) {
                // Pulses forever: it scales to 0.65 over 0.8 seconds, then back to 0.8 over 0.65
                // seconds.
                badge.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.8f, 0.65f), CCScaleTo.action(0.65f, 0.8f))));
            }
        }
    }

    public void iconAction() {
        if(!ServiceLocator.getGameService().isGuestMode())
        {
            HolidayProgressWindow3.show(mManager.event(mEventId).activationTime()/1000,
                    mManager.event(mEventId).timeEnd(), "birthday14", mOptions);
        }
    }
    /**
     * Builds one entry for each of the four resources, with its current count.
     */
    public ArrayList<HashMap<String, Object>> getStatus() {

        ArrayList<HashMap<String, Object>> progress = new ArrayList<>();

        ArrayList<String> res = new ArrayList<>();
        res.add("birthday_hat");
        res.add("birthday_horn");
        res.add("birthday_candy");
        res.add("birthday_candle");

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
