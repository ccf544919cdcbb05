/*
 * Runs a staged island event in which each stage is tied to a building and sets how many
 * badge-carrying walkers go from the pier towards the admin building. setStatus(0) registers
 * event-bus listeners and calls onStart, and any other status removes them and calls onStop. The
 * current stage lives in options under "currentStage", and building a stage's building moves it
 * forward, which clears the walkers and spawns the new stage's count. While the game controller is
 * locked, walker counts come from per-session friend data kept in the social service's custom
 * data. Walkers are scheduled one second apart on a single-thread executor, and an arriving walker
 * rolls the stage's bonus and is removed.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.dialogs.HolidayProgressWindow2;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OlympiadEvent extends EventActionBase implements PersonController.ControllerListener, EventHandler {
    /**
     * Shared by every instance and read from the "olympiad" entry of GameConfig events; the keys
     * used are "stages" (maps with building, menCount, badges and bonus), "friendVisitorPeriod"
     * and "friendOrders".
     */
    private static HashMap<String, Object> config = (HashMap<String,Object>) GameConfig.getEvents().get("olympiad");
	private EventListener boatArrivedListener;
    private EventListener placeBuildingListener;
    private EventListener buildingBuiltListener;
    private EventListener islandLoadingListener;

	/**
	 * Replaced by each scheduleWalkers call, and shut down by clearWalkers and shutdownExecutors
	 * so that pending spawns are cancelled.
	 */
	private ScheduledThreadPoolExecutor walkerExecutor;
    private ScheduledThreadPoolExecutor timerExecutor;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Creatures currently on the scene; spawnWalkers and hasEnoughWalkers compare its size with
     * the current stage's menCount.
     */
    private ArrayList<BubbleCreature> walkers = new ArrayList<BubbleCreature>();
    public OlympiadEvent(int id, HashMap<String, Object> opt) {
        super(id, opt);
    }

	@Override
	public String getName2(){
		return "olympiad";
	}

	@Override
	public void setStatus(final int status) {
        if (status == 0) {
            // When the game is not locked, a boat arrival shows the pier badge and reruns onStart,
            // which re-registers the person listener and retries the stage advance; walkers are
            // refreshed either way.
            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender, Object data) {
                    if (!ServiceLocator.getGameController().isLocked()) {
                        showBadgeHint();
                        onStart();
                    }
                    refreshWalkers();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);
            
            placeBuildingListener = new EventListener("NotifyPlaceBuilding") {
                @Override
                public void onEvent(Object sender, Object data) {
                }
            };
            EventBus.getInstance().addListener(placeBuildingListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                @Override
                public void onEvent(Object sender, Object data) {
                    onBuildingBuilt((Building)data);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);
            
            // Clearing here removes walkers and cancels pending spawns before another island
            // loads.
            islandLoadingListener = new EventListener("NotifyIslandLoading"){
                @Override
                public void onEvent(Object sender, Object data) {
                    clearWalkers();
            }};
            EventBus.getInstance().addListener(islandLoadingListener);

            // Called after the listeners are added, so a stage building that already stands
            // advances the stage at once.
            onStart();
        } else {
            if(status == 2){
                ServiceLocator.getUserProfile().getSettings().setValue("buildings_olympic_set_delayed", 0);
            }
            EventBus.getInstance().removeListener(boatArrivedListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            onStop();
        }
	}

    /**
     * Scans from the last stage backwards and returns the highest matching index, or -1. For
     * example, with stages building A, B, A, the name "A" gives 2.
     */
    private int findStageIndex(String building) {
        ArrayList stages = (ArrayList)(this.config.get("stages"));
        for (int i = (stages.size() - 1); i >= 0; i--) {
            HashMap<String, Object> stage = (HashMap<String, Object>)stages.get(i);
            String buildingName = (String)stage.get("building");
            if (building.equals(buildingName))
                return i;
        }
        return -1;
    }

    /**
     * Building the building of stage k moves the event to stage k+1, but only when k is at or past
     * the current stage. With current stage 1, building stage 1's building gives stage 2, while
     * stage 0's building is ignored.
     */
    private void onBuildingBuilt(Building building) {
        int stageIndex = findStageIndex(building.getObjectId());
        int currentStage = getCurrentStage();
        if (stageIndex != -1 && stageIndex >= currentStage) {
            setStage(stageIndex + 1, true);
        }
    }
    
    /**
     * The highest stage whose building is found on the map decides the result. If it is at or past
     * the current stage, the event moves to i+1 and returns true; otherwise it returns false
     * without checking lower stages. It also returns false when no stage building exists.
     */
    private boolean tryAdvanceStage() {
        int stageCount = getStageCount();
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjectList();
        for (int i = (stageCount - 1); i >= 0; i--) {
            String buildingName = getBuildingName(i);
            Building building = (Building)objects.findById(buildingName);
            if (building == null)
                continue;
            if (i >= getCurrentStage()) {
                setStage(i + 1, true);
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Equal to the current stage means nothing changes. Larger values clamp to the last index
     * after that check, so with 3 stages, num 3 is stored as 2. Every change clears the walkers,
     * and respawns them only when runWalkers is set.
     */
    private void setStage(int num, boolean runWalkers) {        
        ArrayList stages = (ArrayList)(this.config.get("stages"));
        if (num == getCurrentStage()) {
            return;
        }
        if (num >= stages.size()) {
            num = stages.size() - 1;
        }
        Log.v(getClass().getName(), "new stage = " + String.valueOf(num));
        // getCurrentStage reads this back and treats a missing value as 0.
        this.options.put("currentStage", num);
        clearWalkers();
        if (runWalkers) {
            refreshWalkers();
        }
    }

    /**
     * Each walker loses its sprite and leaves the person controller, the list is emptied, and both
     * executors are stopped so that no scheduled spawn fires afterwards.
     */
    private void clearWalkers() {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        for (BubbleCreature walker : walkers) {
            walker.removeSprite();
            personController.removeTouristFromScene(walker);
        }
        walkers.clear();
        shutdownExecutors();
    }

    /**
     * A locked controller takes the friend-visitor path; otherwise the stage's menCount path is
     * used.
     */
    private void refreshWalkers() {
        if (!ServiceLocator.getGameController().isLocked()) {
            spawnWalkers();
        } else {
            sendFriendVisitor();
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> getFriendData() {
        SocialManager social = ServiceLocator.getSocialService();
        HashMap<String, Object> data = (HashMap<String, Object>)social.getCustomData().get("olympiad");
        if (data == null) {
            data = new HashMap<String, Object>();
            social.getCustomData().put("olympiad", data);
        }
        return data;
    }

    /**
     * Visits are grouped in sessions lasting friendVisitorPeriod. A new session records its start,
     * sets lastIdx to 0, picks a random strategy from friendOrders and marks this player visited.
     * Within a session, a player who has not yet visited increments lastIdx. The walker count is
     * then orders[strategy][idx]. With orders [["2","3","5"]], successive friends get 2, 3 and
     * then 5 walkers, and a fourth returns early because idx 2 has reached the last index.
     */
    private void sendFriendVisitor() {
        SocialManager social = ServiceLocator.getSocialService();
        String currentPlayerId = ServiceLocator.getGameController().getPlayerId();
        // Only a non-null player id that the social service reports as a friend gets visitors.
        if ((currentPlayerId == null) || !social.isFriend(currentPlayerId))
            return;                
        int period = (Integer)this.config.get("friendVisitorPeriod");
        ArrayList<ArrayList<String>> orders = (ArrayList<ArrayList<String>>)this.config.get("friendOrders");
        HashMap<String, Object> friendData = getFriendData();
        int idx = 0;
        int strategy = 0;
        Double start = (Double)friendData.get("friendVisitorSessionStart");
        // A session expires once start + period is at or before the current GameTimer time.
        if ((start == null) || (start + period <= GameTimer.getCurrentTime())) {
            friendData.put("friendVisitorSessionStart", GameTimer.getCurrentTime());                    
            friendData.put("lastIdx", 0);
            strategy = random.nextInt(orders.size());
            friendData.put("strategyNum", strategy);
            ArrayList<String> visitedFriends = new ArrayList<String>();
            friendData.put("visitedFriends", visitedFriends);
            visitedFriends.add(currentPlayerId);
        } else {
            idx = (Integer)friendData.get("lastIdx");
            // The bound comes from the first order list, whatever the active strategy.
            if (idx >= (orders.get(0).size() - 1))
                return;

            ArrayList<String> visitedFriends = (ArrayList<String>)friendData.get("visitedFriends");                                        
            if ((visitedFriends != null) && visitedFriends.contains(currentPlayerId))
                return;

            idx += 1;
            friendData.put("lastIdx", idx);
            visitedFriends.add(currentPlayerId);
            strategy = (Integer)friendData.get("strategyNum");
        }
        ArrayList<String> order = orders.get(strategy);
        String menCountStr = order.get(idx);
        int menCount = CommonUtils.toInt(menCountStr);
        scheduleWalkers(menCount);
    }

    private int getCurrentStage() {
        Integer num = (Integer)this.options.get("currentStage");
        return ((num == null) ? 0 : num);
    }

    /**
     * Returns null past the last stage; getBuildingName, getMenCount, pickBadge, getBonus and
     * hasEnoughWalkers dereference the result.
     */
    private HashMap<String, Object> getStage(int stageNum) {
        ArrayList stages = (ArrayList<HashMap<String, Object>>)this.config.get("stages");
        if (stageNum >= stages.size())
            return null;
        return (HashMap<String, Object>)stages.get(stageNum);
    }

    private int getStageCount() {
        ArrayList stages = (ArrayList<HashMap<String, Object>>)this.config.get("stages");
        return stages.size();
    }
    
    private String getBuildingName(int stageNum) {
        HashMap<String, Object> stage = getStage(stageNum);
        return (String)stage.get("building");
    }

    private int getMenCount(int stageNum) {
        HashMap<String, Object> stage = getStage(stageNum);
        return ((Integer)stage.get("menCount"));
    }
    
    /**
     * Schedules only the shortfall: menCount 5 with 2 walkers present schedules 3. A zero or
     * negative difference schedules nothing.
     */
    private void spawnWalkers() {
        scheduleWalkers(getMenCount(getCurrentStage()) - this.walkers.size());
    }

    /**
     * Shutting down the previous executor cancels its pending spawns, so only the latest schedule
     * runs. Task i waits i*1000 ms, so the first fires immediately.
     */
    private void scheduleWalkers(int menCount) {
        if (this.walkerExecutor != null) {
            try {
                this.walkerExecutor.shutdownNow();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        this.walkerExecutor = new ScheduledThreadPoolExecutor(1);
        // walkers are spawned one second apart
        for (int i = 0; i < menCount; ++i) {
            this.walkerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // hasEnoughWalkers is checked when the task fires, because the walker list can
                    // change between scheduling and running.
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            if (hasEnoughWalkers())
                                spawnWalker();
                        }

                    });
                }
                
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Needs the pier; the admin building is looked up and passed to findSpot as the destination.
     * The walker is configured and added only when its first update(0.1f) returns true, and
     * otherwise only an error is logged. Arrival celebrates the walker and leaving removes it.
     */
    private void spawnWalker() {
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjectList();
        BrokenPierBuilding pier = (BrokenPierBuilding)objects.findById("pier");
        Building admin = (Building)objects.findById("admin");
        if (pier == null) {
            return;
        }
        final BubbleCreature walker = new BubbleCreature(pier.getGrid(), ScreenConstants.MEDIUM_SIZE, false);
        TileSelection path = pier.getGrid().findSpot(pier, admin, 1);
        if (path == null) {
            return;
        }
        walker.setPath(path);
        if (walker.update(0.1f)) {
            walker.setBubbleImage(pickBadge());        
            walker.setText("olympiad_default");
            PersonController personController = ServiceLocator.getMapController().getPersonController();
            walker.setListener(new ArrivalListener()
            {
                public void onArrive()
                {
                	celebrateWalker(walker);
                }

                public void onLeave()
                {
                	removeWalker(walker);
                }
            });
            personController.addTouristToScene(walker);
            walkers.add(walker);
        } else {
            Log.e(getClass().getName(), "could not add walker!");            
        }
    }
    
    /**
     * When the profile check passes, the current stage's bonus table is rolled, any rewards are
     * shown at the walker's centre, the sound plays and the walker is removed. Otherwise the
     * not-enough-energy window opens and the walker stays.
     */
    private void celebrateWalker(final BubbleCreature walker) {
        if(ServiceLocator.getUserProfile().hasEnough(-1L)){
            BonusTable bonus = BonusTable.loadByName(this.getBonus());
            ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().rollBonus(bonus);
            if (rewards != null) {
                org.cocos2d.m.d posPoint = walker.getPosition2();
                org.cocos2d.m.f size = walker.getSprite().getContentSize();
                // Centre is position plus half the content size: position (100,200) and size
                // (40,60) give (120,230).
                org.cocos2d.m.d targetPos = org.cocos2d.m.d.c(posPoint.a + size.a / 2, posPoint.b + size.b / 2);
                ServiceLocator.getMapController().showRewardItems(rewards, targetPos);
            }
            SoundManager.playEffect(R.raw.olympic_sound);
            removeWalker(walker);
        }else{
        	WindowUtils.showNotEnoughEnergy();
        }
    }

    /**
     * The bubble is cleared and the walker leaves the list before the effect runs, so spawn counts
     * treat it as gone at once; the effect's callback shows the visitor effect.
     */
    private void removeWalker(final BubbleCreature walker) {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        walker.setBubbleImage((String)null);
        walkers.remove(walker);
        personController.runEffectAction(walker, org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            public void a() {
                PersonController personController = ServiceLocator.getMapController().getPersonController();
                personController.showVisitorEffect(walker);
            }
        }));
    }

    /**
     * Uniform random pick from the current stage's badges list.
     */
    private String pickBadge() {
        HashMap<String, Object> stage = getStage(getCurrentStage());
        ArrayList badges = (ArrayList<String>)stage.get("badges");                
        return (String)badges.get(random.nextInt(badges.size()));
    }

    private String getBonus() {
        HashMap<String, Object> stage = getStage(getCurrentStage());
        return (String)stage.get("bonus");
    }

    /**
     * True while the list size does not exceed the current stage's menCount.
     */
    private boolean hasEnoughWalkers() {
        HashMap<String, Object> stage = getStage(getCurrentStage());
        int menCount = (Integer)stage.get("menCount");
        return (this.walkers.size() <= menCount);
    }
    
    /**
     * Returns early when the game is locked or when the pier's getBaseCost is true. Touching the
     * badge opens the progress window with the remaining time, computed as the end time minus the
     * current epoch seconds, and the duration divided by 1000.
     */
    private void showBadgeHint()
    {
    	final BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getObjectList().findById("pier");    	
        if (ServiceLocator.getGameController().isLocked() || pier.getBaseCost()) {
            return;
        }
    	
        pier.addPierBadge("events/olympic_pier_badge.png", false, new ArrivalListener() {
			@Override
			public void onArrive() {
	            if (!ServiceLocator.getGameController().isLocked()) {
                    HolidayProgressWindow2.show(
                                    eventManager.getEvent(eventId).getEndTime() - (System.currentTimeMillis() / 1000),
                                    eventManager.getEvent(eventId).getDuration() / 1000,
                                    eventManager.getEvent(eventId).getEndTime(),
                                    "olympiad", true, true);
			    }
			}
			@Override
			public void onLeave() {
			}
		});
        pier.getPierBadge().runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.4F, 0.82F),
                org.cocos2d.a.d.m.a(0.4F, 1.0F))));           
    }
    
    /**
     * Mode 2 set here is cleared in onStop, and tryAdvanceStage catches up with buildings already
     * placed.
     */
    private void onStart() {
        SoundManager.loadEffect(R.raw.olympic_sound);
        ServiceLocator.getGameController().setMode(2);
        registerListener();
        tryAdvanceStage();
    }    
    
    /**
     * Stopping clears the pier badge, walkers, executors and mode 2. Removing the "olympiad"
     * custom data means getFriendData starts from an empty map next time.
     */
    private void onStop()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getObjectList().findById("pier");
        if(pier!=null)
        	pier.addPierBadge(null, null);
        shutdownExecutors();
        clearWalkers();
        ServiceLocator.getGameController().clearMode(2);
        
        HashMap<String, Object> customData = ServiceLocator.getSocialService().getCustomData();
        if (customData != null) {
            customData.remove("olympiad");
        }        
    }

    /**
     * Exceptions from shutdownNow are swallowed so that stopping continues.
     */
    private void shutdownExecutors() {
        if (this.timerExecutor!= null) {
            try {
            	this.timerExecutor.shutdownNow();
            } catch (Exception exc) {
            }
        }
        if (this.walkerExecutor != null) {
            try {
                this.walkerExecutor.shutdownNow();
            } catch (Exception exc) {
            }
        }
    }

     private void registerListener() {
         PersonController personController = ServiceLocator.getMapController().getPersonController();
         personController.setListener(this);
    }

    @Override
    public String ignoreEvent() {
        return "events/event_olympiad.png";
    }

	@Override
	public void refresh() {
        HolidayProgressWindow2.show(eventManager.getEvent(eventId).getEndTime() - 
        		(System.currentTimeMillis() / 1000),
                eventManager.getEvent(eventId).getDuration() / 1000,
                eventManager.getEvent(eventId).getEndTime(), 
                "olympiad", true, true);
	}
}
