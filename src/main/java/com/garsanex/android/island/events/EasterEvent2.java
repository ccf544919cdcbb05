/*
 * Runs the Easter event on the island map: setStatus(0) registers event-bus listeners and calls
 * setupEvent, which sets game flag 8, puts an egg icon on the pier and starts visitors, while
 * status 1 or 2 undoes this in teardownEvent. When the game controller is not dirty, visitors are
 * spawned one per second up to the configured totalCount; when it is dirty, sendFriendVisitors
 * spawns a group chosen from a per-session strategy kept in the social properties under "easter".
 * Both paths read the shared static easterConfig, and the visitor executor is stopped on teardown
 * and whenever an island starts loading.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.dialogs.EventProgressDialog;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.building2.PersonController.ControllerListener;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EasterEvent2 extends EventActionBase implements ControllerListener, ConditionalEventHandler {
    private ScheduledThreadPoolExecutor timerExecutor;
    /**
     * Single-thread scheduler holding the pending spawn tasks; scheduleVisitors replaces it on
     * every call.
     */
    private ScheduledThreadPoolExecutor visitorExecutor;
    private Random random;
    /**
     * Event settings shared by all instances; totalCount, visitors, friendVisitorPeriod and
     * friendOrders are read from it.
     */
    private static HashMap<String, Object> easterConfig;
    /**
     * Created in setStatus(0); of the three, only boatArrivedListener is removed again in
     * setStatus.
     */
    private EventListener mapLoadedListener;
    private EventListener boatArrivedListener;
    private EventListener islandLoadingListener;

    static {
        easterConfig = null;
        // Loaded once at class initialisation, so a missing "easter" entry leaves it null for
        // every instance.
        easterConfig = (HashMap) GameConfig.getEvents().get("easter");
    }

    @Override
    public Object getConditions() {
        // Reports the four egg resource counts as this event's conditions.
        return buildRewardItems();
    }

    public EasterEvent2(int id, HashMap<String, Object> stats) {
        super(id, stats);
        this.random = null;
        // Seeded from the current time; used for random visitor types and strategy picks.
        this.random = new Random(System.currentTimeMillis());
    }

    private void setupEvent() {
        // Attaching this object as the person controller's listener comes before startVisitors, so
        // spawn callbacks reach it.
        registerListeners();
        ServiceLocator.getGameController().setFlag(8);
        addEggIcon();
        startVisitors();
    }

    private void teardownEvent() {
        // Removes the pier icon, drops all persons and the listener, stops both executors, clears
        // flag 8 and discards the stored friend-visitor session so a later run starts fresh.
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMap().getBuildings().getBuilding("pier");
        if (pier != null) {
            pier.setIcon(null, null);
        }
        PersonController controller = ServiceLocator.getMap().getPersonController();
        controller.clear();
        controller.setListener((ControllerListener) null);
        if (this.timerExecutor != null) {
            try {
                this.timerExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        if (this.visitorExecutor != null) {
            try {
                this.visitorExecutor.shutdownNow();
            } catch (Exception e2) {
            }
        }
        ServiceLocator.getGameController().clearFlag(8);
        HashMap<String, Object> easterData = ServiceLocator.getSocialManager().getProperties();
        if (easterData != null) {
            easterData.remove("easter");
        }
    }

    private String randomKey(HashMap<String, Object> sourceDict) {
        Set<String> keys = sourceDict.keySet();
        // Picks a uniformly random key; an empty map makes nextInt(0) throw
        // IllegalArgumentException.
        return (String) keys.toArray()[this.random.nextInt(keys.size())];
    }

    private boolean isBelowTotalCount() {
        // True while the person count is at most totalCount, e.g. totalCount 5 passes with 5
        // persons and fails with 6.
        if (ServiceLocator.getMap().getPersonController().getPersons().size() <= ((Integer) easterConfig.get("totalCount")).intValue()) {
            return true;
        }
        return false;
    }

    // Spawns one visitor per second on the UI thread, stopping once a friend's island is shown
    private void scheduleVisitors(int visitorListCount) {
        // Stops any earlier batch so repeated calls do not stack two schedules.
        if (this.visitorExecutor != null) {
            try {
                this.visitorExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.visitorExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i = 0; i < visitorListCount; i++) {
            // Task i fires i seconds after scheduling, so 3 visitors arrive at 0, 1 and 2 seconds.
            this.visitorExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // A dirty state at fire time cancels this and every later queued task at once.
                    if (ServiceLocator.getGameController().isDirty()) {
                        try {
                            visitorExecutor.shutdownNow();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    // The spawn runs in a second runnable handed to the cocos2d call, so the
                    // count, dirty and online checks are made again when it actually runs.
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            PersonController controller = ServiceLocator.getMap().getPersonController();
                            if (isBelowTotalCount()) {
                                GameController gameController = ServiceLocator.getGameController();
                                if (!gameController.isDirty() && !gameController.isOnline()) {
                                    controller.spawnVisitor("easter", randomKey((HashMap) easterConfig.get("visitors")));
                                }
                            }
                        }
                    });
                }
            }, (long) (i * 1000), TimeUnit.MILLISECONDS);
        }
    }

    private void scheduleRemainingVisitors() {
        PersonController controller = ServiceLocator.getMap().getPersonController();
        // Schedules only the shortfall, e.g. totalCount 10 with 4 persons schedules 6 spawns; a
        // zero or negative shortfall schedules none.
        scheduleVisitors(((Integer) easterConfig.get("totalCount")).intValue() - controller.getPersons().size());
    }

    /**
     * Creates and stores an empty map on first use, so later puts into the returned map land in
     * the social properties.
     */
    private HashMap<String, Object> getEasterData() {
        SocialManager sm = ServiceLocator.getSocialManager();
        HashMap<String, Object> socialProperties = sm.getProperties();
        HashMap<String, Object> easterData = (HashMap) socialProperties.get("easter");
        if (easterData != null) {
            return easterData;
        }
        easterData = new HashMap();
        socialProperties.put("easter", easterData);
        return easterData;
    }

    // On a friend's island, sends the next visitor group of the session's strategy, once per friend
    private void sendFriendVisitors() {
        SocialManager sm = ServiceLocator.getSocialManager();
        // The subtitle is treated as the friend's id; nothing happens unless it names a friend.
        String creatureType = ServiceLocator.getGameController().getSubtitle();
        if (creatureType != null && sm.isFriend(creatureType)) {
            PersonController controller = ServiceLocator.getMap().getPersonController();
            int interval = ((Integer) easterConfig.get("friendVisitorPeriod")).intValue();
            ArrayList strategies = (ArrayList) easterConfig.get("friendOrders");
            HashMap<String, Object> easterData = getEasterData();
            int lastIdx;
            int strategyNum;
            ArrayList<String> visitedFriends;
            Double sessionStartTime = (Double) easterData.get("friendVisitorSessionStart");
            // A session lasts friendVisitorPeriod timer units from its start, e.g. period 3600
            // started at 1000 expires at 4600.
            if (sessionStartTime == null || ((double) interval) + sessionStartTime.doubleValue() <= GameTimer.getTime()) {
                // a new session picks a random strategy and starts at its first entry
                easterData.put("friendVisitorSessionStart", GameTimer.getTime());
                easterData.put("lastIdx", Integer.valueOf(0));
                strategyNum = this.random.nextInt(strategies.size());
                easterData.put("strategyNum", Integer.valueOf(strategyNum));
                visitedFriends = new ArrayList();
                easterData.put("visitedFriends", visitedFriends);
                lastIdx = 0;
            } else {
                lastIdx = ((Integer) easterData.get("lastIdx")).intValue();
                // Each further friend advances one entry; once lastIdx reaches the last index of
                // the first strategy list (2 for a 3-entry list) no more groups come this session.
                if (lastIdx >= ((ArrayList) strategies.get(0)).size() - 1) {
                    return;
                }
                visitedFriends = (ArrayList) easterData.get("visitedFriends");
                // A friend already visited in this session gets nothing on a repeat visit.
                if (visitedFriends != null && visitedFriends.contains(creatureType)) {
                    return;
                }
                lastIdx++;
                easterData.put("lastIdx", Integer.valueOf(lastIdx));
                strategyNum = ((Integer) easterData.get("strategyNum")).intValue();
            }
            visitedFriends.add(creatureType);
            Log.v("easter", "cur strategy: " + String.valueOf(strategyNum));
            Log.v("easter", "cur idx: " + String.valueOf(lastIdx));
            // Each entry is a comma-separated list of visitor types, so "a,b" spawns two visitors.
            for (String s : ((String) ((ArrayList) strategies.get(strategyNum)).get(lastIdx)).split(",")) {
                controller.spawnVisitor("easter", s);
            }
        }
    }

    private void startVisitors() {
        // Dirty state takes the friend path; otherwise the timed schedule fills up to totalCount.
        if (ServiceLocator.getGameController().isDirty()) {
            sendFriendVisitors();
        } else {
            scheduleRemainingVisitors();
        }
    }

    private void addEggIcon() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMap().getBuildings().getBuilding("pier");
        // The icon appears only when not dirty, with a pier present and getBaseCost false.
        if (!ServiceLocator.getGameController().isDirty() && pier != null && !pier.getBaseCost()) {
            pier.showIcon("icons/resources/decoratedEgg_large.png", false, new ArrivalListener() {
                @Override
                public void onArrive() {
                    if (!ServiceLocator.getGameController().isDirty()) {
                        // Shows progress with the event duration divided by 1000 and its end time,
                        // unless the state has become dirty.
                        EventProgressDialog.show((long) (EasterEvent2.this.eventManager.getEvent(EasterEvent2.this.eventId).getDuration() / 1000), EasterEvent2.this.eventManager.getEvent(EasterEvent2.this.eventId).getEndTime(), "easter");
                    }
                }

                @Override
                public void onLeave() {
                }
            });
            pier.getPierBadge().runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.4f, 0.82f), org.cocos2d.a.d.m.a(0.4f, 1.0f))));
        }
    }

    @Override
    public String getName2() {
        return "easter";
    }

    private void registerListeners() {
        ServiceLocator.getMap().getPersonController().setListener(this);
    }

    @Override
    public void setStatus(int newStatus) {
        // Status 0 starts the event, 1 or 2 ends it, and other values do nothing.
        if (newStatus == 0) {
            this.mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object eargs) {
                    // Only a map load at tick 0 triggers setup, so later map loads do not run it
                    // again.
                    if (ServiceLocator.getGameController().getTick() == 0) {
                        setupEvent();
                    }
                }
            };
            EventBus.getInstance().addListener(this.mapLoadedListener);
            this.boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender, Object eargs) {
                    // After setupEvent, the egg icon is added again and, when dirty, friend
                    // visitors are started again.
                    setupEvent();
                    addEggIcon();
                    if (ServiceLocator.getGameController().isDirty()) {
                        startVisitors();
                    }
                }
            };
            EventBus.getInstance().addListener(this.boatArrivedListener);
            this.islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object eargs) {
                    // Stops pending spawns before the next island loads; shutdown exceptions are
                    // ignored.
                    try {
                        if (EasterEvent2.this.visitorExecutor != null) {
                            EasterEvent2.this.visitorExecutor.shutdownNow();
                        }
                        if (EasterEvent2.this.timerExecutor != null) {
                            EasterEvent2.this.timerExecutor.shutdownNow();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            EventBus.getInstance().addListener(this.islandLoadingListener);
            setupEvent();
        } else if (newStatus == 1 || newStatus == 2) {
            // Only the boat listener is removed; the map-loaded and island-loading listeners stay
            // registered.
            EventBus.getInstance().removeListener(this.boatArrivedListener);
            teardownEvent();
        }
    }

    @Override
    public String ignoreEvent() {
        return "events/event_easter.png";
    }

    @Override
    public void refresh() {
        // Opens the progress dialog with the same duration/1000 and end time as the pier icon
        // uses.
        EventProgressDialog.show((long) (this.eventManager.getEvent(this.eventId).getDuration() / 1000), this.eventManager.getEvent(this.eventId).getEndTime(), "easter");
    }

    /**
     * Builds one condition map per egg resource in fixed order, each holding type "resource", the
     * subtype and the player's current count.
     */
    public ArrayList<HashMap<String, Object>> buildRewardItems() {
        ArrayList<HashMap<String, Object>> result = new ArrayList();
        ArrayList<String> rewardItems = new ArrayList();
        rewardItems.add("decoratedEgg");
        rewardItems.add("silverEgg");
        rewardItems.add("emeraldEgg");
        rewardItems.add("coloredEgg");
        ResourceManager resourceManager = ServiceLocator.getProfile().getResourceManager();
        Iterator it = rewardItems.iterator();
        while (it.hasNext()) {
            String resourceItem = (String) it.next();
            HashMap<String, Object> cond = new HashMap();
            cond.put("type", "resource");
            cond.put("subtype", resourceItem);
            cond.put("current", resourceManager.getResourceCount(resourceItem));
            result.add(cond);
        }
        return result;
    }
}
