/*
 * Runs a seasonal island event that keeps a pier badge and a docked boat, both of which open the
 * reward dialog, and keeps about ten event visitors on the map. setStatus(0) subscribes to the
 * boat-arrival, island-loading and map-loaded bus events and does the first setup at once; status
 * 1 or 2 unsubscribes and calls cleanup. tryFriendVisit chooses a path by isDirty(). When it is
 * false, spawnMissingMonsters tops visitors up through a single-thread delayed executor. When it
 * is true, sendFriendMonsters spawns a configured batch and tracks a session in the social
 * service's event data. cleanup undoes the pier changes, stops the executors and removes those
 * session keys.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.BoatSprite;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.EventRewardDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Xmas14Event extends BaseEvent implements PersonController.ControllerListener, EventHandler {
    /**
     * Listener for NotifyBoatArrived, kept in a field so that setStatus can remove it on status 1
     * or 2.
     */
    private EventListener boatArrivedListener2;
    /**
     * Holds the NotifyIslandLoading listener, which stops both executors so that delayed spawns do
     * not fire while an island loads.
     */
    EventListener boatArrivedListener;
    private EventListener mapLoadedListener;
    /**
     * Created by scheduleMonsters and replaced on each call after the previous one is shut down.
     */
    private ScheduledThreadPoolExecutor monsterExecutor2;
    /**
     * Shut down alongside monsterExecutor2 on island loading and in cleanup.
     */
    private ScheduledThreadPoolExecutor monsterExecutor;

    public Xmas14Event(int eventId, HashMap<String, Object> eventInfo) {
        super(eventId, eventInfo);
    }

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public void setStatus(final int status) {
        // Status 0 wires up the bus listeners and runs the first setup immediately, so the pier
        // and visitors appear without waiting for an event; any status other than 0, 1 or 2 does
        // nothing.
        if (status == 0) {
            boatArrivedListener2 = new EventListener("NotifyBoatArrived") {
                public void onEvent(Object source, Object event) {
                    // Each boat arrival redoes the pier setup and then tops up or sends visitors.
                    setupPier();
                    tryFriendVisit();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener2);
            boatArrivedListener = new EventListener("NotifyIslandLoading") {
                public void onEvent(Object source, Object event) {
                    // shutdownNow drops the queued delayed spawn tasks, so none of them runs
                    // against the island being loaded.
                    try {
                        if (monsterExecutor2 != null)
                            monsterExecutor2.shutdownNow();
                        if (monsterExecutor != null)
                            monsterExecutor.shutdownNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                public void onEvent(Object source, Object event) {
                    if (status == 1 || status == 2) {
                        cleanup();
                    } else {
                        // After a map load the snowman badge is placed again; the pier and visitor
                        // setup rerun only when getTick() is 0.
                        placeSnowman();
                        if (ServiceLocator.getGameController().getTick() == 0) {
                            setupPier();
                            tryFriendVisit();
                        }
                    }
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);
            // setupPier docks the boat and installs the controller listener before tryFriendVisit
            // spawns any visitors.
            setupPier();
            placeSnowman();
            tryFriendVisit();
        } else if (status == 1 || status == 2) {
            // Removal uses the stored fields, so it relies on an earlier setStatus(0) on this same
            // instance having assigned them.
            EventBus.getInstance().removeListener(boatArrivedListener2);
            EventBus.getInstance().removeListener(boatArrivedListener);
            EventBus.getInstance().removeListener(mapLoadedListener);
            cleanup();
        }
    }

    @Override
    public String ignoreEvent() {
        return null;
    }

    @Override
    public void refresh() {
        // The dialog receives the remaining time, computed as the event's end time minus the
        // current time and narrowed to int.
        EventRewardDialog.show((int) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas14");
    }

    /**
     * Docks the pier's boat and makes its arrival open the reward dialog when isDirty() is false,
     * then places the badge again; registerMonsterListener and setHealth(4) run even when no pier
     * is found.
     */
    private void setupPier() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            BoatSprite boat = pier.getTutorialHelper();
            if (boat != null) {
                boat.setDocked(true);
                boat.setArrivalListener(new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        if (!ServiceLocator.getGameController().isDirty())
                            EventRewardDialog.show((int) (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas14");
                    }

                    @Override
                    public void onLeave() {

                    }
                });

            }
            placeSnowman();
        }
        registerMonsterListener();
        ServiceLocator.getGameController().setHealth(4);
    }

    /**
     * Adds the pier_snowman badge only when isDirty() is false, a pier exists and its
     * getBaseCost() is false; the HUD is updated in every case.
     */
    private void placeSnowman() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (!ServiceLocator.getGameController().isDirty() && pier != null) {
            if (!pier.getBaseCost())
                pier.addPierBadge("pier_snowman", new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        if (!ServiceLocator.getGameController().isDirty())
                            EventRewardDialog.show((int) (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "xmas14");
                    }

                    @Override
                    public void onLeave() {

                    }
                });
        }
        IslandScene.getInstance().getHud().update();
    }

    /**
     * Reverses setupPier and placeSnowman: passing null to addPierBadge and setArrivalListener
     * detaches the handlers, and the boat is undocked.
     */
    private void cleanup() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            pier.addPierBadge(null, null);
            BoatSprite boat = pier.getTutorialHelper();
            if (boat != null) {
                boat.setDocked(false);
                boat.setArrivalListener(null);
            }
        }
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        personController.clearVisitors();
        personController.setListener(null);
        // Shutdown errors are swallowed so that the remaining cleanup steps still run.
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
        // Removing the four session keys makes the next sendFriendMonsters call take its
        // new-session branch.
        HashMap<String, Object> userEventData = ServiceLocator.getSocialService().getEventData();
        if (userEventData != null)
        {
            userEventData.remove("monsterSessionStart");
            userEventData.remove("lastIdx");
            userEventData.remove("strategyNum");
            userEventData.remove("visitedFriends");
        }
    }

    /**
     * Uses <= 10, so with ten visitors present a scheduled task still spawns one more and the list
     * can reach 11.
     */
    private boolean isBelowMonsterLimit() {
        ServiceLocator.getValueProvider();
        return ServiceLocator.getMapController().getPersonController().getVisitorList().size() <= 10;
    }

    //Spawn COUNT monsters
    private void scheduleMonsters(final int count) {
        // Cancels any earlier batch first, so only the newest batch stays queued.
        if (monsterExecutor2 != null) {
            try {
                monsterExecutor2.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        monsterExecutor2 = new ScheduledThreadPoolExecutor(1);
        // Task i runs after i seconds: a count of 3 queues spawns at 0, 1000 and 2000 ms, and a
        // count of 0 or less queues nothing.
        for (int i = 0; i < count; i++) {
            monsterExecutor2.schedule(new Runnable() {
                public void run() {
                    // Each task rechecks isDirty() and getTick() when it fires; if either check
                    // fails, it shuts the executor down and drops every later task in the batch.
                    if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                SettingsReader reader = ServiceLocator.getSettingsReader();
                                PersonController personController = ServiceLocator.getMapController().getPersonController();
                                // The limit, isDirty() and isOnline() are checked again inside the
                                // handed-off runnable, because state may change between queueing
                                // and running.
                                if (isBelowMonsterLimit()) {
                                    GameController gameController = ServiceLocator.getGameController();
                                    if (!gameController.isDirty() && !gameController.isOnline())
                                        personController.spawnVisitorWithCallback("xmas14", IslandUtils.pickWeightedKey((HashMap<String, Object>) (((HashMap) reader.getSetting("monsters")).get("xmas14"))), "count_xmas_14_creatures_click", new PersonController.ConditionCallback() {
                                            public boolean check() {
                                                tryFriendVisit();
                                                return false;
                                            }
                                        });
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

    private void spawnMissingMonsters() {

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        ServiceLocator.getSettingsReader();
        // Example: with 7 visitors present, 10 - 7 = 3 spawns are scheduled; with 12 present the
        // count is -2 and the new executor gets no tasks.
        int needVisitors = 10 - personController.getVisitorList().size();
        scheduleMonsters(needVisitors);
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

        // friendMonsterPeriod is how long a session stays open after monsterSessionStart;
        // friendMonstersOrders.xmas14 lists strategies, each a list of comma-separated visitor-id
        // strings.
        int friendInvateInterval = (Integer) settingsReader.getSetting("friendMonsterPeriod");
        ArrayList<ArrayList<String>> friendMonOrder = (ArrayList<ArrayList<String>>) ((HashMap) settingsReader.getSetting("friendMonstersOrders")).get("xmas14");

        final HashMap<String, Object> user = socialService.getEventData();

        int strategyNum;
        int idx;
        Double monsterSessionStart = (Double) user.get("monsterSessionStart");
        // Inside an open session the stored strategy advances one index; a missing or expired
        // session starts over.
        if (monsterSessionStart != null && monsterSessionStart + friendInvateInterval > GameTimer.getCurrentTime()) {
            idx = (Integer) user.get("lastIdx");
            // The first strategy's length bounds every session: with 3 entries only indexes 0, 1
            // and 2 are used, and a fourth visit in the same session returns.
            if (idx >= friendMonOrder.get(0).size() - 1) {
                return;
            }

            final ArrayList<String> visitedFriends = (ArrayList<String>)user.get("visitedFriends");
            // A friend already served in this session gets nothing more.
            if (visitedFriends != null && visitedFriends.contains(friendId)) {
                return;
            }
            idx = idx + 1;
            user.put("lastIdx", idx);
            strategyNum = (Integer) user.get("strategyNum");
        } else {
            // A new session stores its start time, index 0, a strategy drawn uniformly from those
            // configured, and an empty visited list.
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
        // Each id in the selected string is spawned once, so the string a,b yields two visitors.
        String monOrder = friendMonOrder.get(strategyNum).get(idx);

        for (String monId:monOrder.split(",")) {
            personController.spawnVisitor("xmas14", monId);
        }
    }

    /**
     * When isDirty() is false, local visitors are topped up toward ten; when it is true, a friend
     * batch is sent instead.
     */
    private void tryFriendVisit() {
        if (!ServiceLocator.getGameController().isDirty()) {
            spawnMissingMonsters();
        } else {
            sendFriendMonsters();
        }
    }

    /**
     * Installs this event as the PersonController listener; cleanup sets the listener back to
     * null.
     */
    private void registerMonsterListener() {
        ServiceLocator.getMapController().getPersonController().setListener(this);
    }


}
