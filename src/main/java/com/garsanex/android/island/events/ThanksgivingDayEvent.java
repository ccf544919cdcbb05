/*
 * Runs the Thanksgiving holiday event. While it is active, it badges the pier with a turkey,
 * attaches itself as the person controller's listener and fills the island with turkey visitors.
 * setStatus(0) registers bus listeners for boat arrival, building completion and island loading,
 * then sets up the pier and spawns; statuses 1 and 2 remove those listeners and tear everything
 * down. On the own island, a single-thread executor spawns visitors one per second. On a friend's
 * island, a per-session strategy kept in the social session map decides which visitors appear.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.dialogs.HolidayProgressWindow;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.building2.PersonController.ControllerListener;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThanksgivingDayEvent extends EventActionBase implements ControllerListener, ConditionalEventHandler
{
    private EventListener boatArrivedListener;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Executor for staggered spawns. It is replaced on each scheduleMonsters call and shut down on
     * island loading and on stop.
     */
    private ScheduledThreadPoolExecutor spawnScheduler;
    private EventListener islandLoadingListener;
    private EventListener buildingBuiltListener;

    @Override
    public Object getConditions() {
        return getResourceList();
    }

    /**
     * Attaches the listener, badges the pier and calls setHealth(2). It runs again on every boat
     * arrival.
     */
    private void startEvent4()
    {
        registerObserver();
        setupPierTurkey();
        GameController gameController = ServiceLocator.getGameController();
        gameController.setHealth(2);
    }

    private void stopEvent5()
    {
    	// The pier may be absent, hence the null check before addPierBadge is called with nulls in
    	// place of the turkey badge.
    	BrokenPierBuilding pier=(BrokenPierBuilding) ServiceLocator.getMapController().getBuildingContainer().getBuildingById("pier");

        if (pier!=null)
            pier.addPierBadge(null,null);
        PersonController controller = ServiceLocator.getMapController().getPersonController();
        controller.clearVisitors();
        controller.setListener(null);

        if (scheduler != null) {
            try {
                scheduler.shutdownNow();
            } catch (Exception ignore) {}
        }

        if (spawnScheduler != null) {
            try {
                spawnScheduler.shutdownNow();
            } catch (Exception ignore) {}
        }

        GameController gameController=ServiceLocator.getGameController();
        gameController.setCoins(2);

        // Removing these four keys makes the next friend visit in addFriendMonsters start a fresh
        // session.
        HashMap<String, Object> sessionMap = ServiceLocator.getSocialService().getSessionMap();
        if (sessionMap != null) {
            sessionMap.remove("monsterSessionStart");
            sessionMap.remove("lastIdx");
            sessionMap.remove("strategyNum");
            sessionMap.remove("visitedFriends");
        }
    }

    // the monster odds are ignored, only turkeys are spawned
    private static String getMonsterKind(HashMap<String, Object> monsterOdds)
    {
        return "Turkey";
    }

    private boolean hasSpaceForMonsters() {
        SettingsReader settingReader = ServiceLocator.getSettingsReader();

        ArrayList<BubbleCreature> creatures = ServiceLocator.getMapController().getPersonController().getVisitorList();
        int totalCount = (Integer) settingReader.getSetting("totalMonsterCount");
        // True while the visitor count is at most totalMonsterCount: with a limit of 5, four or
        // five visitors both pass.
        return creatures.size() <= totalCount;
    }

    private void scheduleMonsters(int monstersCount) {
        // Any earlier batch is cancelled before a new executor is made, so only the latest call's
        // spawns run.
        if (spawnScheduler != null) {
            try {
                spawnScheduler.shutdownNow();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        spawnScheduler = new ScheduledThreadPoolExecutor(1);
        // Task i runs after i seconds, so a count of 3 schedules spawns at 0, 1000 and 2000 ms. A
        // count of 0 or less schedules none but still replaces the executor.
        for (int i = 0; i < monstersCount; ++i) {
            spawnScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Once isDirty is true or the tick is non-zero, the first task to notice shuts
                    // the whole executor down, which drops the spawns still queued.
                    if (ServiceLocator.getGameController().isDirty() || (ServiceLocator.getGameController().getTick() != 0)) {
                        try {
                            spawnScheduler.shutdownNow();
                        } catch (Exception ignore) {}
                        return;
                    }
                    // The spawn is wrapped in a Runnable passed to org.cocos2d.h.c.h().f().a. The
                    // space, dirty and online checks are repeated inside it before spawnVisitor.
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            SettingsReader settingReader = ServiceLocator.getSettingsReader();
                            PersonController controller = ServiceLocator.getMapController().getPersonController();
                            if (!hasSpaceForMonsters()) {
                                return;
                            }
                            GameController gameController = ServiceLocator.getGameController();
                            if (gameController.isDirty() || gameController.isOnline()) {
                                return;
                            }
                            String creatureKind;
                            HashMap<String, Object> monsters = (HashMap<String, Object>) settingReader.getSetting("monsters");
                            creatureKind = getMonsterKind(monsters);
                            controller.spawnVisitor("thanxgiving", creatureKind);
                        }
                    });
                }
            }, 1000 * i, TimeUnit.MILLISECONDS);
        }
    }

    private void addMonsters() {
        // Runs only at tick 0 and fills the gap to the limit: a limit of 5 with 2 visitors
        // schedules 3.
        if (ServiceLocator.getGameController().getTick() != 0) {
            return;
        }
        PersonController controller = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingReader = ServiceLocator.getGameSettings();

        int totalCount = (Integer) settingReader.getSetting("totalMonsterCount");
        int count = totalCount - controller.getVisitorList().size();

        scheduleMonsters(count);
    }

    private void addFriendMonsters() {
        SocialManager socialService = ServiceLocator.getSocialService();
        GameController gameController = ServiceLocator.getGameController();
        String visitFriendId = gameController.getSubtitle();

        // Continues only when the subtitle names a friend; otherwise nothing spawns.
        if (visitFriendId == null || !socialService.isFriend(visitFriendId)) {
            return;
        }

        PersonController controller = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingReader = ServiceLocator.getSettingsReader();
        int sessionPeriod = (Integer) settingReader.getSetting("friendMonsterPeriod");
        HashMap<String, Object> allStrategies = (HashMap<String, Object>) settingReader.getSetting("friendMonstersOrders");
        ArrayList<ArrayList<String>> strategies = (ArrayList<ArrayList<String>>) allStrategies.get("thx");

        HashMap<String, Object> sessionMap = socialService.getSessionMap();
        int idx;
        int strategyNum;
        Double monsterSessionStart = (Double)sessionMap.get("monsterSessionStart");
        ArrayList<String> visitedFriends;
        // A new session starts when none is recorded or when sessionPeriod has passed since its
        // start. For example, start 100 with period 60 renews at time 160 or later. A new session
        // picks a random strategy, resets the index to 0 and starts a new visited list.
        if (monsterSessionStart == null || (monsterSessionStart + sessionPeriod) <= GameTimer.getCurrentTime()) {
            sessionMap.put("monsterSessionStart", GameTimer.getCurrentTime());
            idx = 0;
            sessionMap.put("lastIdx", idx);
            strategyNum = new Random(System.currentTimeMillis()).nextInt(strategies.size());
            sessionMap.put("strategyNum", strategyNum);
            visitedFriends = new ArrayList<String>();
            sessionMap.put("visitedFriends", visitedFriends);
        } else {
            idx = (Integer) sessionMap.get("lastIdx");
            // The first strategy's length bounds every strategy. With 3 entries, visits take
            // indices 0, 1 and 2, and later visits in the session spawn nothing.
            if (idx >= strategies.get(0).size() - 1) {
                return;
            }
            visitedFriends = (ArrayList<String>) sessionMap.get("visitedFriends");
            // A friend already visited in this session gets no spawns, and the index does not
            // advance.
            if (visitedFriends != null && visitedFriends.contains(visitFriendId)) {
                return;
            }
            idx= idx+1;
            sessionMap.put("lastIdx", idx);
            strategyNum = (Integer)sessionMap.get("strategyNum");
        }

        visitedFriends.add(visitFriendId);

        Log.v("thanksgivingday", "cur strategy: " + String.valueOf(strategyNum));
        Log.v("thanksgivingday", "cur idx: " + String.valueOf(idx));
        ArrayList<String> strategy = strategies.get(strategyNum);

        // Each entry is a comma-separated list of visitor kinds, so an entry "A,B" spawns one A
        // and one B.
        String aStrategy = strategy.get(idx);
        String[] values = aStrategy.split(",");
        for (String value : values) {
            controller.spawnVisitor("thanxgiving", value);
        }
    }

    private void refreshAllMonsters() {
        // When isDirty is false the own-island refill runs; otherwise the friend strategy runs.
        if (!ServiceLocator.getGameController().isDirty()) {
                addMonsters();
        } else {
            addFriendMonsters();
        }
    }

    private void setupPierTurkey() {
        BrokenPierBuilding pier=(BrokenPierBuilding) ServiceLocator.getMapController().getBuildingContainer().getBuildingById("pier");
        GameController gameController=ServiceLocator.getGameController();
        // Skips when the tick is non-zero, isDirty is true or getBaseCost is true. A pier building
        // is expected to exist here.
        if (gameController.getTick() != 0 || gameController.isDirty() || pier.getBaseCost()) return;
        pier.addPierBadge("pier_turkey", new ArrivalListener()
        {
            @Override
            public void onArrive()
            {
                // On arrival nothing happens when isDirty is true. Otherwise the holiday window
                // shows the seconds left until the event end.
                if (ServiceLocator.getGameController().isDirty()) return;
                GameEvent event = eventManager.getEvent(eventId);
                long endTime = event.getTimeEnd();
                double currentTime = GameTimer.getCurrentTime();

                HolidayProgressWindow.show((long)(endTime - currentTime), "thanksgiving_day");
            }

            @Override
            public void onLeave() {}

        });
    }

    public ThanksgivingDayEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "thanksgiving_day";
    }

    private void registerObserver() {
        ServiceLocator.getMapController().getPersonController().setListener(this);
    }

    @Override
    public void setStatus(int status)
    {
        // Status 0 starts the event, 1 and 2 stop it, and any other value does nothing.
        if (status==0) {
            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender, Object param) {
                    startEvent4();
                    refreshAllMonsters();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                @Override
                public void onEvent(Object sender, Object param) {
                    onBuildingBuilt((Building)param);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                    try {
                        // Shuts down both executors on island loading so queued spawns are
                        // dropped; exceptions are ignored.
                        if (spawnScheduler!=null)
                            spawnScheduler.shutdownNow();
                        if (scheduler!=null)
                            scheduler.shutdownNow();
                    } catch (Exception e) {}
                }
            };
            // All three listeners are removed when the event stops.
            EventBus.getInstance().addListener(islandLoadingListener);

            // setupPierTurkey runs twice in this sequence, because startEvent4 calls it as well.
            startEvent4();
            setupPierTurkey();
            refreshAllMonsters();
        }
        else if (status==1 || status==2) {
            EventBus.getInstance().removeListener(boatArrivedListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(islandLoadingListener);

            stopEvent5();
        }
    }

    @Override
    public String getIconPath()
    {
        return "events/icon_thanksgiving_day.png";
    }

    @Override
    public void refresh()
    {
        GameEvent event = eventManager.getEvent(eventId);
        long endTime = event.getTimeEnd();
        double currentTime = GameTimer.getCurrentTime();

        // End time minus current time, cast to long: 5000 - 4400.5 gives 599.
        HolidayProgressWindow.show((long)(endTime - currentTime), "thanksgiving_day");
    }

    private void onBuildingBuilt(Building bld) {
        String objectId = bld.getObjectId();
        if (objectId.equals("tg_building_big_turkey_13")) {
            AchievementManager achievementManager = AchievementManager.getInstance();
            long counter = achievementManager.getCounter("count_now_" + objectId);
            // Logs completion only when this building's count is exactly 1, that is, on the first
            // one built.
            if (counter == 1L) {
                EventLogger.getInstance().logEvent("event_completed", "eventType", "thanksgiving_day");
            }
        }
    }

    public ArrayList<HashMap<String, Object>> getResourceList() {

        // Builds one map per resource with type, subtype and the player's current count, covering
        // orange, vine, berry and apple.
        ArrayList<HashMap<String, Object>> conditions = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> list = new ArrayList<String>();

        list.add("orange");
        list.add("vine");
        list.add("berry");
        list.add("apple");

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : list) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("type", "resource");
            item.put("subtype", name);
            item.put("current", rm.getResourceCount(name));
            conditions.add(item);
        }

        return conditions;
    }
}
