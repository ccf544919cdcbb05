/*
 * Runs a Thanksgiving visitor event whose name and icon are both null. While active, it badges the
 * pier, attaches itself as the person controller's listener and spawns visitors. setStatus(0)
 * registers boat-arrival and island-loading listeners and runs the pier setup and spawning;
 * statuses 1 and 2 remove both listeners and clearState undoes the setup. On the own island,
 * visitor kinds come from the thanksgiving14 weights and spawn one per second. On a friend's
 * island, a per-session strategy from the social session map decides them.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.dialogs.EventRewardDialog;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.building2.PersonController.ControllerListener;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThanksgivingMonsterEvent extends EventActionBase implements ControllerListener, EventHandler {
    private EventListener boatArrivedListener;
    private ScheduledThreadPoolExecutor scheduler;
    private ScheduledThreadPoolExecutor spawnScheduler;
    EventListener islandLoadingListener;

    public ThanksgivingMonsterEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public void setStatus(int status) {
        if (status == 0) {
            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender, Object param) {
                    // A boat arrival re-badges the pier, reattaches the listener and refills
                    // visitors.
                    refreshMonsters();
                    refreshAllMonsters();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                    try {
                        if (spawnScheduler!=null)
                            spawnScheduler.shutdownNow();
                        if (scheduler!=null)
                            scheduler.shutdownNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            // setupPier runs twice in this sequence, once through refreshMonsters.
            refreshMonsters();
            setupPier();
            refreshAllMonsters();
        }
        else if (status==1 || status==2) {
        	EventBus.getInstance().removeListener(boatArrivedListener);
        	EventBus.getInstance().removeListener(islandLoadingListener);
        	clearState();
        }
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public void refresh() {
        GameEvent event = eventManager.getEvent(eventId);
        long endTime = event.getTimeEnd();
        double currentTime = GameTimer.getCurrentTime();
        // Remaining seconds cast to int: an end of 5000 at time 4400.5 gives 599.
        EventRewardDialog.show((int)(endTime - currentTime), "thanksgiving14");
    }

    private void refreshMonsters() {
        setupPier();
        registerObserver();
    }

    private void setupPier() {
        BrokenPierBuilding pier=(BrokenPierBuilding) ServiceLocator.getMapController().getBuildingContainer().getBuildingById("pier");
        // Badges only when isDirty is false, a pier exists and getBaseCost is false.
        if (!ServiceLocator.getGameController().isDirty() && pier != null && !pier.getBaseCost()) {
            pier.addPierBadge("pier_turkey", new ArrivalListener()
            {
                @Override
                public void onArrive()
                {
                    if (ServiceLocator.getGameController().isDirty()) return;
                    GameEvent event = eventManager.getEvent(eventId);
                    long endTime = event.getTimeEnd();
                    double currentTime = GameTimer.getCurrentTime();

                    EventRewardDialog.show((int)(long)(endTime-currentTime),"thanksgiving14");

                }

                @Override
                public void onLeave() { }

            });
        }

        // The city view is refreshed whether or not a badge was added.
        IslandScene.getInstance().getCityView().refresh();
    }

    /**
     * Reverses setStatus(0). It calls the badge with nulls, clears visitors, detaches the listener
     * and shuts down the executors. It also removes the four session keys so the next friend visit
     * starts a new session.
     */
    private void clearState() {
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

        HashMap<String, Object> sessionMap = ServiceLocator.getSocialService().getSessionMap();
        if (sessionMap != null) {
            sessionMap.remove("monsterSessionStart");
            sessionMap.remove("lastIdx");
            sessionMap.remove("strategyNum");
            sessionMap.remove("visitedFriends");
        }

    }

    private boolean hasSpaceForMonsters() {
        SettingsReader settingReader = ServiceLocator.getGameSettings();
        ArrayList<BubbleCreature> creatures = ServiceLocator.getMapController().getPersonController().getVisitorList();
        int totalCount = (Integer) settingReader.getSetting("totalMonsterCount");
        // True while the visitor count is at most totalMonsterCount, so reaching the limit exactly
        // still passes.
        return creatures.size() <= totalCount;
    }

    private void scheduleMonsters(int monstersCount) {
    	// Cancels the previous batch so only the newest call's spawns run.
    	if (spawnScheduler != null) {
    		try {
    			spawnScheduler.shutdownNow();
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	spawnScheduler = new ScheduledThreadPoolExecutor(1);
        // Task i runs after i seconds: a count of 2 spawns at 0 and 1000 ms.
        for (int i = 0; i < monstersCount; ++i) {
            spawnScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // The first task that sees isDirty true or a non-zero tick shuts the executor
                    // down and drops the rest.
                    if (ServiceLocator.getGameController().isDirty() || (ServiceLocator.getGameController().getTick() != 0)) {
                    	try {
                    		spawnScheduler.shutdownNow();
                    	} catch (Exception ignore) {}
                       return;
                    }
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
                            // The kind comes from the thanksgiving14 entry of the monsters
                            // setting, via IslandUtils.pickWeightedKey. spawnVisitorWithCallback
                            // also receives a click counter key and a null callback.
                            creatureKind = IslandUtils.pickWeightedKey((HashMap<String, Integer >) monsters.get("thanksgiving14"));
                            controller.spawnVisitorWithCallback("thanksgiving14", creatureKind, "count_thanksgiving_14_creatures_click", null);
                        }
                    });

                
            }
            }, 1000 * i, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * There is no tick check here, but the scheduled tasks stop once the tick is non-zero. A limit
     * of 6 with 6 visitors gives a count of 0, so nothing is scheduled.
     */
    private void addMonsters() {

        PersonController controller = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingReader = ServiceLocator.getSettingsReader();

        int totalCount = (Integer) settingReader.getSetting("totalMonsterCount");
        int count = totalCount - controller.getVisitorList().size();

        Log.v("thanksgiving14", "add " + String.valueOf(count) + " monsters");

        scheduleMonsters(count);
    }

    private void addFriendMonsters() {
        SocialManager socialService = ServiceLocator.getSocialService();
        GameController gameController = ServiceLocator.getGameController();
        String visitFriendId = gameController.getSubtitle();

        if (visitFriendId == null || !socialService.isFriend(visitFriendId)) {
            return;
        }

        PersonController controller = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingReader = ServiceLocator.getSettingsReader();
        int sessionPeriod = (Integer) settingReader.getSetting("friendMonsterPeriod");
        HashMap<String, Object> allStrategies = (HashMap<String, Object>) settingReader.getSetting("friendMonstersOrders");
        ArrayList<ArrayList<String>> strategies = (ArrayList<ArrayList<String>>) allStrategies.get("thanksgiving14");

        HashMap<String, Object> sessionMap = socialService.getSessionMap();
        int idx;
        int strategyNum;
        Double monsterSessionStart = (Double)sessionMap.get("monsterSessionStart");
        ArrayList<String> visitedFriends;
        // A session renews when none is recorded or sessionPeriod has elapsed. Renewal draws a
        // random strategy, sets the index to 0 and clears the visited list.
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
            // The first strategy's length bounds the index for all strategies, and a friend
            // already visited is skipped without advancing it.
            if (idx >= strategies.get(0).size() - 1) {
                return;
            }
            visitedFriends = (ArrayList<String>) sessionMap.get("visitedFriends");
            if (visitedFriends != null && visitedFriends.contains(visitFriendId)) {
                return;
            }
            idx= idx+1;
            sessionMap.put("lastIdx", idx);
            strategyNum = (Integer)sessionMap.get("strategyNum");
        }

        visitedFriends.add(visitFriendId);

        Log.v("halloween", "cur strategy: " + String.valueOf(strategyNum));
        Log.v("halloween", "cur idx: " + String.valueOf(idx));
        ArrayList<String> strategy = strategies.get(strategyNum);

        // Splits the entry on commas and spawns one visitor per kind.
        String aStrategy = strategy.get(idx);
        String[] values = aStrategy.split(",");
        for (String value : values) {
            Log.v("halloween", "add " + value);
            controller.spawnVisitor("thanksgiving14", value);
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

    private void registerObserver() {
        ServiceLocator.getMapController().getPersonController().setListener(this);
    }

}
