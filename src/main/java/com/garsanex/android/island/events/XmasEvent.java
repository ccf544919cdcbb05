/*
 * Runs the xmas event: a pier badge opens a holiday progress window, about ten event visitors are
 * kept on the map, building a particular castle is logged, and the player's five xmas resources
 * are reported as the event's conditions. setStatus(0) subscribes to the boat-arrival,
 * building-built, map-loaded and island-loading bus events and does the first setup; status 1 or 2
 * unsubscribes and calls cleanupEvent. Spawning goes through tryFriendVisit. When isDirty() is
 * false, a single-thread delayed executor spawns the missing visitors one per second. When it is
 * true, sendFriendMonsters spawns a configured batch tracked in the social service's event data.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.HolidayProgressWindow;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class XmasEvent extends BaseEvent implements EventConditionsProvider {
    /**
     * Created by scheduleMonsters and replaced on each call; island loading and cleanupEvent shut
     * it down.
     */
    private ScheduledThreadPoolExecutor monsterExecutor2;
    private ScheduledThreadPoolExecutor monsterExecutor;
    private EventListener boatArrivedListener;

    private EventListener buildingBuiltListener;
    private EventListener mapLoadedListener;
    /**
     * Stops both executors on NotifyIslandLoading so that queued spawns do not fire while an
     * island loads.
     */
    private EventListener islandLoadingListener;

    public XmasEvent(int eventId, HashMap<String, Object> eventInfo) {
        super(eventId, eventInfo);
    }

    @Override
    public String getName2() {
        return "xmas";
    }

    @Override
    public void setStatus(final int status) {
        // Status 0 registers the listeners and sets up the event immediately. Status 1 or 2
        // removes the boat, building, map and loading listeners.
        if(status == 0) {
            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                public void onEvent(Object source, Object event) {
                    // A boat arrival registers the controller listener again and then tops up or
                    // sends visitors.
                    XmasEvent.this.onBoatArrived();
                    tryFriendVisit();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                public void onEvent(Object source, Object event) {
                    XmasEvent.this.onBuildingBuilt((Building) event);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                public void onEvent(Object source, Object event) {
                    // Each map load places the pier badge again; placePierSnowman itself checks
                    // isDirty() and getTick().
                    XmasEvent.this.placePierSnowman();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            // The badge and the first visitors are handled before the island-loading listener
            // exists and before onBoatArrived installs the controller listener.
            placePierSnowman();
            tryFriendVisit();

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                public void onEvent(Object source, Object event) {
                    try {
                        if (monsterExecutor2 != null)
                            monsterExecutor2.shutdownNow();
                        if (monsterExecutor != null)
                            monsterExecutor.shutdownNow();
                    }
                    catch (Exception e) {

                    }
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);
            onBoatArrived();

        } else if(status == 1 || status == 2) {
            // Removal uses the stored listener fields, which an earlier setStatus(0) on this
            // instance must have assigned.
            EventBus.getInstance().removeListener(boatArrivedListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(islandLoadingListener);
            cleanupEvent();
        }
    }

    @Override
    public String ignoreEvent() {
        return "events/icon_xmas.png";
    }

    @Override
    public void refresh() {
        // Shows the progress window with the remaining time, computed as end time minus current
        // time.
        HolidayProgressWindow.show((long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas");
    }

    /**
     * Only the xmas_castle_2_12 building counts; the completion is logged when its count_now_
     * counter is exactly 1, so a counter of 2 or more logs nothing.
     */
    private void onBuildingBuilt(Building building) {
        if (building.getObjectId().equals("xmas_castle_2_12"))
        {
            long count = AchievementManager.getInstance().getCounter("count_now_"+building.getObjectId());
            if (count == 1L)
            {
                EventLogger.getInstance().logEvent("event_completed", "eventType", "xmas");
            }
        }
    }

    /**
     * Installs the controller listener and calls setHealth(4); cleanupEvent later sets the
     * listener to null and calls setCoins(4).
     */
    private void onBoatArrived() {
        ServiceLocator.getMapController().getBuildings().findById("pier");

        registerMonsterListener();
        ServiceLocator.getGameController().setHealth(4);
    }

    /**
     * Detaches the pier badge by passing nulls, clears the visitors and the controller listener,
     * and stops both executors while ignoring shutdown errors so the later steps still run. It
     * leaves the friend-session keys in the event data, so a session that has not expired
     * continues in sendFriendMonsters.
     */
    private void cleanupEvent() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            pier.addPierBadge(null, null);
        }
        PersonController pc = ServiceLocator.getMapController().getPersonController();
        pc.clearVisitors();
        pc.setListener(null);
        if (monsterExecutor != null) {
            try {
                monsterExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        if (monsterExecutor2 != null) {
            try {
                monsterExecutor2.shutdownNow();
            } catch (Exception e) {
            }
        }
        ServiceLocator.getGameController().setCoins(4);
    }

    /**
     * Builds a new list on each call with one map per resource in a fixed order; each map holds
     * type resource, the name as subtype and the current count from the profile's ResourceManager.
     */
    public ArrayList<HashMap<String,Object>> buildItemList() {

        ArrayList<HashMap<String,Object>> itemList = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();
        items.add("snowball");
        items.add("elfhat");
        items.add("xmasstar");
        items.add("candycane");
        items.add("pinecone");

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        for(String i : items) {
            HashMap<String,Object> item = new HashMap<>();
            item.put("type", "resource");
            item.put("subtype", i);
            item.put("current", resourceManager.getResourceCount(i));
            itemList.add(item);
        }
        return itemList;
    }

    @Override
    public Object getConditions() {
        // The conditions are the live resource counts, recomputed on every call.
        return buildItemList();
    }

    /**
     * Roulette pick: p lies in [0, 1) and each key's probability is added until the running sum
     * reaches p. Example with a at 0.2 and b at 0.8, visited in that order: p = 0.5 passes a at
     * 0.2 and stops at b at 1.0. HashMap order is unspecified, but when the probabilities total 1
     * each key is still chosen with its own probability. If they total less than p, the last key
     * visited is returned; an empty table returns null.
     */
    private static String pickWeightedKey(HashMap<String, Object> weightTable) {
        double p = Math.random();
        double sum = 0.0;
        String result = null;
        for (String key:weightTable.keySet()) {
            result = key;
            sum += (Double) ((HashMap<String, Object>)weightTable.get(key)).get("probability");
            if (p <= sum) {
                break;
            }
        }
        return result;
    }

    /**
     * Uses <= 10, so with ten visitors present a scheduled task still spawns one more.
     */
    private boolean hasFewCreatures() {
        return ServiceLocator.getMapController().getPersonController().getVisitorList().size() <= 10;
    }

    //Spawn COUNT monsters
    private void scheduleMonsters(final int count) {
        // Cancels the previous batch so that only the newest one stays queued.
        if (monsterExecutor2 != null) {
            try {
                monsterExecutor2.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        monsterExecutor2 = new ScheduledThreadPoolExecutor(1);
        // Task i waits i seconds: a count of 4 queues spawns at 0, 1000, 2000 and 3000 ms, and a
        // count of 0 or less queues none.
        for (int i = 0; i < count; i++) {
            monsterExecutor2.schedule(new Runnable() {
                public void run() {
                    // Checked when each task fires; if the check fails, the executor is shut down
                    // and the rest of the batch is dropped.
                    if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                SettingsReader reader = ServiceLocator.getSettingsReader();
                                PersonController personController = ServiceLocator.getMapController().getPersonController();
                                // The count, isDirty() and isOnline() are checked again inside the
                                // handed-off runnable, because state may change between queueing
                                // and running.
                                if (hasFewCreatures()) {
                                    GameController gameController = ServiceLocator.getGameController();
                                    // The visitor type comes from the weighted table in the
                                    // settings at monsters.xmas.
                                    if (!gameController.isDirty() && !gameController.isOnline())
                                        personController.spawnVisitor("xmas", pickWeightedKey((HashMap<String, Object>) (((HashMap) reader.getSetting("monsters")).get("xmas"))));
                                }
                            }
                        });
                    } else {
                        try {
                            monsterExecutor2.shutdownNow();
                        } catch (Exception e) {
                        }
                    }
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs only while getTick() is 0; with 6 visitors present it logs and schedules 10 - 6 = 4
     * spawns.
     */
    private void spawnMissingSnowmen() {
        if (ServiceLocator.getGameController().getTick() == 0) {
            int needVisitors = 10 - ServiceLocator.getMapController().getPersonController().getVisitorList().size();
            Log.v("xmas", "add " + String.valueOf(needVisitors) + " snowmans");
            scheduleMonsters(needVisitors);
        }
    }

    private void sendFriendMonsters() {
        SocialManager socialService = ServiceLocator.getSocialService();
        GameController game = ServiceLocator.getGameController();
        String friendId = game.getSubtitle();
        // Only an id from getSubtitle() that the social service reports as a friend gets a batch.
        if (friendId == null || !socialService.isFriend(friendId)) {
            return;
        }

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingsReader = ServiceLocator.getSettingsReader();

        int friendInvateInterval = (Integer) settingsReader.getSetting("friendMonsterPeriod");
        // friendMonstersOrders.xmas holds strategies, each a list of comma-separated visitor-id
        // strings; friendMonsterPeriod is how long a session stays open after monsterSessionStart.
        ArrayList<ArrayList<String>> friendMonOrder = (ArrayList<ArrayList<String>>) ((HashMap) settingsReader.getSetting("friendMonstersOrders")).get("xmas");

        final HashMap<String, Object> user = socialService.getEventData();

        int strategyNum;
        int idx;
        Double monsterSessionStart = (Double) user.get("monsterSessionStart");
        // Inside an open session the stored strategy advances one index; a missing or expired
        // session starts over.
        if (monsterSessionStart != null && monsterSessionStart + friendInvateInterval > GameTimer.getCurrentTime()) {
            idx = (Integer) user.get("lastIdx");
            // The first strategy's length bounds every session: with 3 entries only indexes 0 to 2
            // are used, and any later visit returns.
            if (idx >= friendMonOrder.get(0).size() - 1) {
                return;
            }

            final ArrayList<String> visitedFriends = (ArrayList<String>)user.get("visitedFriends");
            // A friend is served at most once per session.
            if (visitedFriends != null && visitedFriends.contains(friendId)) {
                return;
            }
            idx = idx + 1;
            user.put("lastIdx", idx);
            strategyNum = (Integer) user.get("strategyNum");
        } else {
            // A new session records its start time, index 0, a uniformly chosen strategy and an
            // empty visited list in the shared event data.
            user.put("monsterSessionStart", GameTimer.getCurrentTime());
            user.put("lastIdx", 0);
            Random random = new Random(System.currentTimeMillis());
            strategyNum = random.nextInt(friendMonOrder.size());
            user.put("strategyNum", strategyNum);
            final ArrayList<String> visitedFriends = new ArrayList<>();
            user.put("visitedFriends", visitedFriends);
            idx = 0;
        }

        final ArrayList<String> visitedFriends = (ArrayList<String>)user.get("visitedFriends");
        visitedFriends.add(friendId);

        Log.v("xmas", "cur strategy: " + String.valueOf(strategyNum));
        Log.v("xmas", "cur idx: " + String.valueOf(idx));
        // Example: the string x,y,z spawns three xmas visitors, one per id.
        String monOrder = friendMonOrder.get(strategyNum).get(idx);

        for (String monId:monOrder.split(",")) {
            personController.spawnVisitor("xmas", monId);
        }
    }

    /**
     * When isDirty() is false, local visitors are filled toward ten; when it is true, a friend
     * batch is sent instead.
     */
    private void tryFriendVisit() {
        if (!ServiceLocator.getGameController().isDirty()) {
            spawnMissingSnowmen();
        } else {
            sendFriendMonsters();
        }
    }

    private void registerMonsterListener() {
        // Installs an anonymous listener with an empty body; cleanupEvent replaces it with null.
        ServiceLocator.getMapController().getPersonController().setListener(new PersonController.ControllerListener() { });
    }

    /**
     * Adds the pier_snowman badge only when isDirty() is false, getTick() is 0 and the pier's
     * getBaseCost() is false; arriving at the badge opens the progress window if isDirty() is
     * still false, and the HUD is updated either way.
     */
    private void placePierSnowman() {
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
            BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
            if (!pier.getBaseCost())
                pier.addPierBadge("pier_snowman", new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        if (!ServiceLocator.getGameController().isDirty())
                            HolidayProgressWindow.show((long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas");
                    }

                    @Override
                    public void onLeave() {

                    }
                });
        }
        IslandScene.getInstance().getHud().update();
    }
}
