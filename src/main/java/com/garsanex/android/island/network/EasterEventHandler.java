/*
 * Runs an Easter event that spawns event visitors on the island and shows a pulsing progress badge
 * on the pier. Activation registers observers for map loads, boat arrivals and island loading.
 * start() then sets special flag 8, installs this handler as the person controller's visitor
 * delegate, adds the badge and fills in visitors. At home, visitors are topped up to the
 * configured totalCount one per second by a scheduled executor that hands each add to the GL
 * thread. On a friend's island, a preset order chosen per session decides which visitors appear on
 * each visit. Ending the event removes the visitors, badge, flag and the stored friend-visit data.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.HolidayProgressWindow3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;

public class EasterEventHandler extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate {
    public static final String sEventType = "easter";

    /**
     * Seeded with the current time; picks the visitor models and the friend-order strategy.
     */
    private Random mRandom = new Random(System.currentTimeMillis());
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mShipObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private ScheduledThreadPoolExecutor mOneVisitorAddExecutor;
    /**
     * Executor for the pending batch of visitor additions; it is replaced on each addVisitors call
     * and shut down on island loading or stop.
     */
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;

    /**
     * Read once when the class loads; provides totalCount, visitors, friendVisitorPeriod and
     * friendOrders.
     */
    private static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(EasterEventHandler.sEventType);

    public EasterEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    private void start() {
        setupVisitorDelegate();
        ServiceLocator.getGameService().setSpecialFlags(8);
        showUI();
        checkVisitors();
    }

    /**
     * Reverses start(): clears the pier badge and all visitors, detaches the delegate, cancels
     * scheduled additions and clears flag 8.
     */
    private void stop() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            pier.setAnimatedBadge(null, null);
        }
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeAllVisitors();
        pc.setVisitorDelegate(null);
        if (mOneVisitorAddExecutor != null) {
            try {
                mOneVisitorAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        if (mVisitorsAddExecutor != null) {
            try {
                mVisitorsAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        ServiceLocator.getGameService().resetSpecialFlags(8);
        // Dropping the easter entry discards the friend-session state, so a later activation
        // begins a new session.
        HashMap<String, Object> info = ServiceLocator.getSocial().getCustomSocData();
        if (info != null) {
            info.remove(sEventType);
        }
    }

    /**
     * Picks a uniformly random key of the visitors map; an empty map makes nextInt(0) throw
     * IllegalArgumentException.
     */
    private String getRandomModel(HashMap visitors) {
        Set keys = visitors.keySet();
        int rn = mRandom.nextInt(keys.size());
        return (String) keys.toArray()[rn];
    }

    /**
     * Returns false only when the list is already larger than totalCount, so with totalCount 5 and
     * five visitors present, one more add is still allowed.
     */
    private boolean canAddVisitor() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        ArrayList visitors = pc.getVisitorList();
        int totalCount = (Integer) sEventDesc.get("totalCount");
        if (visitors.size() > totalCount) {
            return false;
        }
        return true;
    }

    /**
     * Cancels any earlier batch before scheduling this one. Visitor i is scheduled i seconds out,
     * so a count of 3 fires at 0, 1 and 2 seconds; a count of zero or less schedules nothing.
     */
    private void addVisitors(int count) {
        if (mVisitorsAddExecutor != null) {
            try {
                mVisitorsAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);
        // one visitor per second, added on the GL thread
        for (int i = 0; i < count; i++) {
            mVisitorsAddExecutor.schedule(new Runnable() {
                public void run() {
                    // Guest mode, the visitor limit and the going state are rechecked when each
                    // timer fires, because state can change during the delay.
                    if (!ServiceLocator.getGameService().isGuestMode()) {
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            public void run() {
                                PersonController pc = ServiceLocator.getMap().getPersonController();
                                if (!canAddVisitor()) {
                                    return;
                                }
                                GameService gameService = ServiceLocator.getGameService();
                                if (!gameService.isGuestMode() && !gameService.isGoing()) {
                                    final HashMap visitors = (HashMap) sEventDesc.get("visitors");
                                    pc.addVisitor("easter", getRandomModel(visitors));
                                }
                            }
                        });
                    } else {
                        // If guest mode is on when a timer fires, the rest of the batch is
                        // cancelled.
                        try {
                            mVisitorsAddExecutor.shutdownNow();
                        } catch (Exception e) {

                        }
                    }
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules just enough visitors to reach totalCount; for example, totalCount 6 with 2 present
     * schedules 4.
     */
    private void checkHomeVisitors() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        int totalCount = (Integer) sEventDesc.get("totalCount");
        int visitorsToAdd = totalCount - pc.getVisitorList().size();
        addVisitors(visitorsToAdd);
    }

    /**
     * Lazily creates the easter sub-map inside the social custom data and returns the stored map,
     * so values put into it persist there.
     */
    private HashMap<String, Object> getCustomSocData() {
        IslandSocialManager social = ServiceLocator.getSocial();
        HashMap<String, Object> info = (HashMap<String, Object>) social.getCustomSocData().get(sEventType);
        if (info == null) {
            info = new HashMap<String, Object>();
            social.getCustomSocData().put(sEventType, info);
        }
        return info;
    }

    /**
     * Runs only on a friend's island. Within friendVisitorPeriod of the session start, each newly
     * visited friend advances lastIdx in the chosen strategy, while a repeat visit or the last
     * index adds nothing. Outside a session, a new one starts at index 0 with a random strategy.
     */
    private void checkGuestVisitors() {
        IslandSocialManager social = ServiceLocator.getSocial();
        GameService gameService = ServiceLocator.getGameService();
        String guestId = gameService.guestId();
        if (guestId == null) {
            return;
        }
        if (!social.isPlayerFriend(guestId)) {
            return;
        }

        PersonController pc = ServiceLocator.getMap().getPersonController();
        int friendVisitorPeriod = (Integer) sEventDesc.get("friendVisitorPeriod");
        ArrayList<ArrayList<String>> friendOrders = (ArrayList<ArrayList<String>>) sEventDesc.get("friendOrders");
        HashMap<String, Object> info = getCustomSocData();
        ArrayList<String> visitedFriends;
        Double session = (Double) info.get("friendVisitorSessionStart");
        int curStrategy;
        int curIdx;
        if (session != null && session + friendVisitorPeriod > TimeSource.timeStatic()) {
            curIdx = (Integer) info.get("lastIdx");
            // The bound comes from the first order row, whichever strategy is in use; with three
            // entries per row, three distinct friends get indices 0, 1 and 2, and a fourth gets
            // none.
            if (curIdx >= friendOrders.get(0).size() - 1) {
                return;
            }
            visitedFriends = (ArrayList<String>) info.get("visitedFriends");
            if (visitedFriends != null && visitedFriends.contains(guestId)) {
                return;
            }
            ++curIdx;
            info.put("lastIdx", curIdx);
            curStrategy = (Integer) info.get("strategyNum");
        } else {
            info.put("friendVisitorSessionStart", TimeSource.timeStatic());
            info.put("lastIdx", 0);
            curIdx = 0;
            curStrategy = mRandom.nextInt(friendOrders.size());
            info.put("strategyNum", curStrategy);
            visitedFriends = new ArrayList<String>();
            info.put("visitedFriends", visitedFriends);
        }
        visitedFriends.add(guestId);
        Log.v(sEventType, "cur strategy: " + String.valueOf(curStrategy));
        Log.v(sEventType, "cur idx: " + String.valueOf(curIdx));
        // Each order entry is a comma-separated list of model names, and each name becomes one
        // visitor.
        String[] visitors = friendOrders.get(curStrategy).get(curIdx).split(",");
        for (String vis : visitors) {
            pc.addVisitor(sEventType, vis);
        }
    }

    private void checkVisitors() {
        GameService gameService = ServiceLocator.getGameService();
        if (!gameService.isGuestMode()) {
            checkHomeVisitors();
        } else {
            checkGuestVisitors();
        }
    }

    /**
     * Adds the badge only at home, only when a pier exists and only when it has no badge yet. A
     * touch opens the progress window with the activation time divided by 1000 and the end time.
     * The badge pulses to 0.82 scale and back in 0.4-second steps.
     */
    private void showUI() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

        if (!ServiceLocator.getGameService().isGuestMode() && pier != null && !pier.hasBadge()) {
            pier.setBadge("icons/resources/decoratedEgg_large.png", false, new MapTouchDelegate() {
                public void onTouch() {
                    GameService gameService = ServiceLocator.getGameService();
                    if (gameService.isGuestMode()) {
                        return;
                    }
                    HolidayProgressWindow3.show(mManager.event(mEventId).activationTime() / 1000L, mManager.event(mEventId).timeEnd(), EasterEventHandler.sEventType);
                }

                public void onShouldBeRemoved() {
                }
            });
            pier.getBadge().runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.4f, 0.82f), CCScaleTo.action(0.4f, 1.f))));
        }
    }

    private void addOneVisitor() {
        GameService gameService = ServiceLocator.getGameService();
        if (!gameService.isGuestMode()) {
            PersonController pc = ServiceLocator.getMap().getPersonController();
            ArrayList visitors = pc.getVisitorList();
            final HashMap visitorsDesc = (HashMap) sEventDesc.get("visitors");
            if (visitors.size() == 0) {
                pc.addVisitor(EasterEventHandler.sEventType, getRandomModel(visitorsDesc));
            }
        }
    }

    /**
     * Visitor-delegate callback: once all visitors are gone, the list is refilled through the same
     * home or guest path.
     */
    @Override
    public void onAllDestroyed() {
        checkVisitors();
    }

    private void setupVisitorDelegate() {
        ServiceLocator.getMap().getPersonController().setVisitorDelegate(this);
    }

    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object params) {
                    GameService gameService = ServiceLocator.getGameService();
                    // A map load starts the event only for map index 0.
                    if (gameService.getCurrentMapIndex() != 0) {
                        return;
                    }
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object sender, Object params) {
                    start();
                    showUI();
                    GameService gameService = ServiceLocator.getGameService();
                    if (gameService.isGuestMode()) {
                        checkVisitors();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object params) {
                    // Island loading cancels any pending visitor schedules so they do not fire
                    // during the load.
                    try {
                        if (mVisitorsAddExecutor != null) {
                            mVisitorsAddExecutor.shutdownNow();
                        }
                        if (mOneVisitorAddExecutor != null) {
                            mOneVisitorAddExecutor.shutdownNow();
                        }
                    } catch (Exception e) {

                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            start();
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            stop();
        }
    }

    public void iconAction() {
        HolidayProgressWindow3.show(mManager.event(mEventId).activationTime() / 1000L, mManager.event(mEventId).timeEnd(), EasterEventHandler.sEventType);
    }

    /**
     * Reports the current count of each of the four egg resources as a type/subtype/current map.
     */
    public ArrayList<HashMap<String, Object>> getStatus() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> resourceInfo;
        ArrayList<String> eggNames = new ArrayList<String>();
        eggNames.add("decoratedEgg");
        eggNames.add("silverEgg");
        eggNames.add("emeraldEgg");
        eggNames.add("coloredEgg");
        ResourceManager resMan = ServiceLocator.getProfileState().getResourceManager();
        for (String subtype : eggNames) {
            resourceInfo = new HashMap<String, Object>();
            resourceInfo.put("type", "resource");
            resourceInfo.put("subtype", subtype);
            resourceInfo.put("current", resMan.resourceCount(subtype));
            result.add(resourceInfo);
        }
        return result;
    }

    public String iconName() {
        return "events/event_easter.png";
    }

    public String type() {
        return sEventType;
    }
}
