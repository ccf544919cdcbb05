/*
 * Runs the seasonal "xmas13" event on the island map, configured from the static "xmas13" entry of
 * the event config. setStatus(0) registers EventBus listeners, badges the pier and starts walkers,
 * while status 1 or 2 tears everything down through unloadEvent. When the controller is not dirty,
 * walkers are scheduled one per second from the pier toward the admin building; tapping one costs
 * energy, counts toward achievements and dismisses it. When the controller is dirty,
 * sendFriendMonsters spawns one step of a session-wide strategy per friend. Once the walker list
 * empties, checkWalkers starts the next round.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.dialogs.HolidayProgressWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class XmasEvent2 extends EventActionBase implements PersonController.ControllerListener, ConditionalEventHandler {

    /**
     * Resets the active and target counters to zero, makes this object the person controller's
     * listener and refreshes walkers. It is called from setStatus(0) and, when the tick is zero,
     * on each map load.
     */
    private void initEvent() {
        GameController gameController = ServiceLocator.getGameController();

        gameController.setHealth(4);
        setActiveCount(0);
        setTargetCount(0);

        subscribeNotifications();

        refreshWalkers();
    }

    /**
     * Undoes setStatus(0): removes the pier badge, clears and detaches the person controller's
     * visitors, and deletes this event's walkers. It also stops pending spawns through
     * clearWalkers and unregisters all four EventBus listeners.
     */
    private void unloadEvent() {
        Building pier = ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            // The cast requires the "pier" building to be a BrokenPierBuilding; any other type
            // throws ClassCastException.
            BrokenPierBuilding piert = (BrokenPierBuilding) pier;
            piert.addPierBadge(null, null);
        }


        PersonController pc = ServiceLocator.getMapController().getPersonController();
        pc.clearVisitors();
        pc.setListener(null);

        clearWalkers();

        ServiceLocator.getGameController().setCoins(4);

        unsubscribeListeners();
    }

    private void unsubscribeListeners() {
        EventBus.getInstance().removeListener(boatArrivedListener);
        EventBus.getInstance().removeListener(buildingBuiltListener);
        EventBus.getInstance().removeListener(islandLoadingListener);
        EventBus.getInstance().removeListener(mapLoadedListener);
    }

    private boolean hasNoWalkers() {
        ArrayList<BubbleCreature> walkers = ServiceLocator.getMapController().getPersonController().getVisitorList();
        int maxCount = walkers.size();

        return walkers.size() <= maxCount;
    }

    /**
     * Only when the tick is zero, schedules enough spawns to reach the config's
     * "totalMonsterCount"; for example, a total of 5 with 2 walkers tracked schedules 3. A zero or
     * negative count schedules nothing but still replaces the executor.
     */
    private void fillWalkers() {

        if (ServiceLocator.getGameController().getTick() == 0) {
            // Throws if "totalMonsterCount" is missing (null unboxing) or is not an Integer.
            int count = ((Integer)(config.get("totalMonsterCount"))) - walkers.size();
            scheduleWalkers(count);
        }
    }

    // Spawns the next step of the monster strategy while visiting a friend's island
    private void sendFriendMonsters() {
        SocialManager socialManager = ServiceLocator.getSocialService();

        String friendId = ServiceLocator.getGameController().getSubtitle();

        if (friendId == null) {
            return;
        }

        if (socialManager.isFriend(friendId)) {
            PersonController personController = ServiceLocator.getMapController().getPersonController();

            SettingsReader settingsReader = ServiceLocator.getSettingsReader();

            // Under "xmas", "friendMonstersOrders" holds a list of strategies. Each strategy is a
            // list of steps, and each step is a comma-separated string of draw types passed to
            // spawnVisitor.
            int friendInterval = (int) settingsReader.getSetting("friendMonsterPeriod");
            HashMap<String, Object> orders = (HashMap<String, Object>)settingsReader.getSetting("friendMonstersOrders");
            ArrayList qq = (ArrayList) orders.get("xmas");

            HashMap<String, Object> currentSession = socialManager.getSessionData();

            int currentStrategy;


            Double t;
            int maxIdx;

            // A session continues while it started less than friendMonsterPeriod ago in GameTimer
            // time. Otherwise a new session starts at step 0, with a random strategy and an empty
            // visited list.
            if ((t = (Double) currentSession.get("monsterSessionStart")) != null && friendInterval + t > GameTimer.getCurrentTime()) {
                int lastIdx = (int)currentSession.get("lastIdx");
                // maxIdx comes from strategy 0's length and is applied to whichever strategy is
                // current; for example, with 3 steps the session stops spawning once lastIdx
                // reaches 2.
                maxIdx = ((ArrayList)qq.get(0)).size() - 1;
                if (lastIdx >= maxIdx) {
                    return;
                }

                ArrayList<String> visitedFriends;
                if ((visitedFriends = (ArrayList<String>)currentSession.get("visitedFriends")) != null) {
                    // Each friend gets at most one step per session.
                    if (visitedFriends.contains(friendId)) {
                        return;
                    }
                }

                currentStrategy = (int)currentSession.get("strategyNum");

                // Advances to the next step only after the session, limit and visited checks have
                // passed.
                currentSession.put("lastIdx", lastIdx + 1);
            } else {
                currentSession.put("monsterSessionStart", GameTimer.getCurrentTime());
                currentSession.put("lastIdx", 0);

                // Seeded from the clock each time a new session starts.
                currentStrategy = new Random(System.currentTimeMillis()).nextInt(qq.size());
                currentSession.put("strategyNum", currentStrategy);

                currentSession.put("visitedFriends", new ArrayList<String>());
            }

            ((ArrayList<String>)currentSession.get("visitedFriends")).add(friendId);

            int lastIdx = (int)currentSession.get("lastIdx");

            Log.v("xmas", "cur strategy: " + String.valueOf(currentStrategy));
            Log.v("xmas", "cur idx: " + String.valueOf(lastIdx));
            // Example: a current step of "a,b" spawns two visitors, drawn as "a" and "b".
            String[] strategySteps = ((String) ((ArrayList) qq.get(currentStrategy)).get(lastIdx)).split(",");
            for (String drawTypeStr : strategySteps) {
                personController.spawnVisitor("xmas", drawTypeStr);
            }
        }
    }

    /**
     * With a non-dirty controller, tops up this event's walkers; with a dirty one, spawns the
     * friend step instead.
     */
    private void refreshWalkers() {
        if (!ServiceLocator.getGameController().isDirty()) {
            fillWalkers();
        } else {
            sendFriendMonsters();
        }
    }

    /**
     * Replaces any running executor and schedules count one-shot tasks one second apart, starting
     * immediately; for example, count 3 fires at 0, 1000 and 2000 ms.
     */
    private void scheduleWalkers(int count) {
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        executor = new ScheduledThreadPoolExecutor(1);
        for (int i=0; i<count; i++) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Each task re-checks the controller state when it fires. Once the controller
                    // is dirty or the tick is non-zero, the task shuts the executor down so the
                    // remaining queued tasks do not run.
                    if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                if (hasNoWalkers()) {
                                    GameController gameController = ServiceLocator.getGameController();
                                    // Checked again inside the queued runnable, because the state
                                    // can change between the timer firing and this runnable
                                    // running; this check also requires the controller not to be
                                    // online.
                                    if (!gameController.isDirty() && !gameController.isOnline()) {
                                        spawnWalker();
                                    }
                                }
                            }
                        });
                    } else {
                        try {
                            executor.shutdownNow();
                        } catch (Exception e) {

                        }
                    }
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Creates a walker at the pier, using the model from a random visitor type's config, and
     * routes it toward the admin building. It then registers the walker with the person controller
     * and the walkers list; with no pier, no path or a failed start, nothing is added.
     */
    private void spawnWalker() {
        ObjectList<Building> buildings =  ServiceLocator.getMapController().getBuildings();
        BrokenPierBuilding pier = (BrokenPierBuilding)buildings.findById("pier");
        final Building admin = buildings.findById("admin");
        final PersonController pc = ServiceLocator.getMapController().getPersonController();

        if (pier != null) {
            String visitorName = randomVisitorType();
            final HashMap<String, Object> visitor = getVisitor(visitorName);
            // The instance index is used only to build the walker's name.
            final int visitorIndex = IslandUtils.pickWeightedIndex((ArrayList) visitor.get("instances"));
            int model = getModel(visitor);

            final BubbleCreature walker = new BubbleCreature(pier.getTileMap(), ScreenConstants.MEDIUM_SIZE, false, model);
            TileSelection tileSelection = pier.getTileMap().findPath(pier, admin, 1);

            if (tileSelection != null) {
                walker.setPath(tileSelection);
                if (walker.tryStart(0.1f)) {
                    walker.setBadge(badgeIcon);
                    // The first underscore-separated part of this name, "xmas13", is what
                    // onWalkerTapped uses as its achievement key.
                    walker.setName("xmas13" + "_" + visitorName + "_" + String.valueOf(visitorIndex));
                    walker.setArrivalListener(new ArrivalListener() {
                        @Override
                        public void onTap() {
                            onWalkerTapped(walker, visitor);
                        }

                        @Override
                        public void onLeave() {
                            // Leaving removes the walker from both lists, and an empty list
                            // triggers the next round through checkWalkers.
                            walkers.remove(walker);
                            pc.removeVisitor(walker);

                            checkWalkers();
                        }
                    });

                    pc.addVisitor(walker);
                    walkers.add(walker);
                } else {
                    Log.e(this.getClass().getName(), "could not add walker!");
                }
            }
        }

    }

    private static Random random = new Random();

    /**
     * Returns one of "default0" to "default3". The visitors config needs an entry for each of
     * these names, or getVisitor returns null and spawnWalker throws.
     */
    private static String randomVisitorType() {
        return String.format("default%d", random.nextInt(4));
    }

    private HashMap<String, Object> getVisitors() {
        return (HashMap<String, Object>)(config.get("visitors"));
    }

    private HashMap<String, Object> getVisitor(String name) {
        return (HashMap<String, Object>)(getVisitors().get(name));
    }

    private int getModel(HashMap<String, Object> visitor) {
        return CommonUtils.toInt(visitor.get("model"));
    }

    /**
     * Charges the visitor type's "energy" cost, which is zero when the controller is dirty. If
     * changeEnergy accepts the charge, it runs a visitor action whose completion clears the badge,
     * dismisses the walker, bumps two achievement counters and drops the walker from the list;
     * otherwise it shows the not-enough-energy window.
     */
    private void onWalkerTapped(final BubbleCreature walker, final HashMap<String, Object> walkerType) {
        SoundManager.playEffect(R.raw.upgrade);

        int cost = CommonUtils.toInt(walkerType.get("energy"));
        GameController gameController = ServiceLocator.getGameController();
        if (gameController.isDirty()) {
            cost = 0;
        }

        if (ServiceLocator.getUserProfile().changeEnergy(-cost)) {
            ServiceLocator.getMapController().getPersonController().runVisitorAction(walker, org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
                @Override
                public void a() {
                    walker.setBadge(null);
                    ServiceLocator.getMapController().getPersonController().dismissVisitor(walker);

                    // For names set in spawnWalker this yields "xmas13", which gives the counter
                    // "count_xmas13_men_clicked".
                    String visitorStringType = walker.getName().split("_")[0];
                    AchievementManager.getInstance().increment(1L, "count_" + visitorStringType + "_men_clicked");
                    AchievementManager.getInstance().increment(1L, "count_snowman_clicked");

                    walkers.remove(walker);

                    checkWalkers();
                }
            }));
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
    }

    /**
     * Owned by scheduleWalkers, which replaces it on each call; it is shut down by cancelScheduled
     * and by its own tasks.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Walkers spawned by this event that have not left or been tapped away. clearWalkers empties
     * it, and checkWalkers acts on it being empty.
     */
    private ArrayList<BubbleCreature> walkers = new ArrayList<BubbleCreature>();
    private String badgeIcon = "badgeSnowflake.png";

    private EventListener boatArrivedListener;
    private EventListener buildingBuiltListener;
    private EventListener islandLoadingListener;
    private EventListener mapLoadedListener;


    /**
     * Starts the next round only once no tracked walker remains.
     */
    public void checkWalkers() {
        if (walkers.size() == 0) {
            refreshWalkers();
        }
    }

    /**
     * Written into the options map rather than into a field.
     */
    private void setActiveCount(int val) {
        options.put("activeCount", val);
    }

    private void setTargetCount(int val) {
        options.put("targetCount", val);
    }

    /**
     * Cleans up each tracked walker and deletes it from the person controller, empties the list
     * and stops pending spawns. It runs on island loading and on unload.
     */
    private void clearWalkers() {
        PersonController pc = ServiceLocator.getMapController().getPersonController();

        for (BubbleCreature b : walkers) {
            b.cleanUp();
            pc.deleteVisitor(b);
        }

        walkers.clear();

        cancelScheduled();
    }


    /**
     * When the controller is not dirty and the tick is zero, gives the pier a snowman badge unless
     * it already has one; tapping the badge opens the holiday progress window with the event's
     * remaining time. The HUD is refreshed in every case.
     */
    private void initPierTasks() {
        ObjectList<Building> buildings =  ServiceLocator.getMapController().getBuildings();

        if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
            BrokenPierBuilding pier = (BrokenPierBuilding)buildings.findById("pier");

            if(!pier.hasBadge()) {
                ArrivalListener listener = new ArrivalListener() {
                    @Override
                    public void onTap() {

                        if (ServiceLocator.getGameController().isDirty()) {
                            return;
                        }

                        HolidayProgressWindow.show((long)(eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas13");
                    }

                    @Override
                    public void onLeave() {

                    }
                };

                pier.addPierBadge("pier_snowman", listener);
            }
        }

        IslandScene.getInstance().getHud().refresh();
    }

    @Override
    public String getEventType() {
        return "xmas13";
    }

    @Override
    public Object getItems() {
        return getResourceItems();
    }

    private void subscribeNotifications() {
        PersonController pc = ServiceLocator.getMapController().getPersonController();
        pc.setListener(this);
    }

    /**
     * Status 0 sets the event up, status 1 or 2 tears it down, and any other value does nothing.
     */
    @Override
    public void setStatus(final int status) {

        if (status == 0) {
            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender, Object param) {
                    GameController gameController = ServiceLocator.getGameController();
                    // A boat arrival matters only when the controller is dirty, where it triggers
                    // the friend step.
                    if (gameController.isDirty()) {
                        refreshWalkers();
                    }
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                @Override
                public void onEvent(Object sender, Object param) {
                    Building building = (Building) param;
                    onBuildingBuilt(building);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object param) {
                    if (status == 1 || status == 2) {
                        unloadEvent();
                        return;
                    }

                    // Each map load re-badges the pier and, when the tick is zero, resets the
                    // counters and walkers again.
                    initPierTasks();

                    if (ServiceLocator.getGameController().getTick() == 0) {
                        initEvent();
                    }
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                    clearWalkers();
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            // refreshWalkers runs here and again inside initEvent, so on a tick of zero the second
            // scheduleWalkers call cancels the first executor and schedules a new one.
            initPierTasks();
            refreshWalkers();

            initEvent();
        } else if (status == 1 || status == 2) {
            unloadEvent();
        }
    }

    /**
     * A null executor is skipped, and shutdown errors are swallowed.
     */
    private void cancelScheduled() {
        try {
            if (executor != null) {
                executor.shutdownNow();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public String getIconPath() {
        return "events/icon_xmas.png";
    }

    /**
     * Shows the remaining time, the event end time minus the current GameTimer time, in the
     * holiday progress window.
     */
    @Override
    public void startTimer() {
        HolidayProgressWindow.show((long)(eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas13");
    }

    /**
     * Logs "event_completed" only when the built-fortress count read at this moment is exactly 1;
     * builds with higher counts log nothing.
     */
    private void onBuildingBuilt(Building building) {
        if (building.getTypeId().equals("xmas_fortress")) {
            long c = AchievementManager.getInstance().getCount("count_now_" + building.getTypeId());
            if (c == 1) {
                EventLogger evLog = EventLogger.getInstance();
                evLog.logEvent("event_completed", "eventType", "xmas13");
            }
        }
    }

    public XmasEvent2(int id, HashMap<String, Object> options) {
        super(id, options);
    }

    /**
     * Builds one entry per event resource, in the order snowball, candycane, ball and bells, each
     * with type "resource", the subtype and the player's current count.
     */
    public ArrayList<HashMap<String, Object>> getResourceItems() {

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> allowedResources = new ArrayList<String>();
        allowedResources.add("snowball");
        allowedResources.add("candycane");
        allowedResources.add("ball");
        allowedResources.add("bells");

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        for (String resourceKey : allowedResources) {
            HashMap<String, Object> resource_info = new HashMap<String, Object>();
            resource_info.put("type", "resource");
            resource_info.put("subtype", resourceKey);
            resource_info.put("current", resourceManager.getResourceCount(resourceKey));

            items.add(resource_info);
        }

        return items;
    }

    /**
     * Loaded once when the class initializes and shared by every instance. A missing "xmas13"
     * entry leaves it null, so any later config read throws.
     */
    public static HashMap<String, Object> config;

    static {
        config = (HashMap<String, Object>) GameConfig.getEvents().get("xmas13");
    }
}
