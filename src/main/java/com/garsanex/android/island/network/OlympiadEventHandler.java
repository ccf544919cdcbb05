/*
 * Runs the olympiad island event by tracking a current stage in the event options and advancing it
 * when a building named in one of the static "stages" entries is built. Each stage sets how many
 * visitors walk from the pier to the admin building, which badge they wear and which bonus a tap
 * on one yields. Visitors are scheduled one per second on a single-thread executor and then handed
 * to the GL view's event queue, so map objects are created on the rendering thread. When the
 * person controller calls onAllDestroyed, a one-minute timer brings back a single visitor. On a
 * friend's island, the visitor count comes from a randomly chosen order list kept in shared social
 * data. Leaving the active status removes observers, walkers and timers and clears that social
 * data.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.HolidayProgressWindow2;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.ActionCallback;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallback;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class OlympiadEventHandler extends EventHandler implements EventHandlerInterface, PersonController.VisitorDelegate
{
    /**
     * Fires on "NotifyBoatArrived" and is registered only while the event is active.
     */
    private NotificationObserver mShipObserver;

    /**
     * Key used to look up the static description and the event's slot in custom social data, and
     * returned by type().
     */
    public final static String sEventType = "olympiad";

    private final static int STAGE_INVALID = -1;

    /**
     * Read once when the class loads; its "stages", "friendVisitorPeriod" and "friendOrders"
     * entries drive all stage and guest logic.
     */
    private static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(sEventType);

    /**
     * Seeded from the clock; picks the guest strategy and each walker's badge.
     */
    private Random mRandom;

    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mBuildingBuiltObserver;
    /**
     * Walkers this handler created and still owns; its size is compared against the stage's
     * menCount, so every removal must also drop the walker from this list.
     */
    private ArrayList<MapTouchStaff> mWalkers;
    /**
     * Batch scheduler for addVisitors; each call replaces it, and stopExecutors shuts it down.
     */
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;
    /**
     * Holds the single delayed visitor timer started by onAllDestroyed.
     */
    private ScheduledThreadPoolExecutor mOneVisitorAddExecutor;
    /**
     * Clears all walkers whenever an island starts loading, so sprites are not left on a different
     * map.
     */
    private NotificationObserver mIslandUnloadingObserver;
    
    public OlympiadEventHandler(int id, HashMap<String, Object> options)
    {
        super(id, options);

        mRandom = new Random(System.currentTimeMillis());
        mWalkers = new ArrayList<MapTouchStaff>();
    }
    
    /**
     * The active status registers observers and calls start(); any other status removes the ship,
     * placement and built observers and calls stop().
     */
    public void setStatus(int status)
    {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {
	        mShipObserver = new NotificationObserver("NotifyBoatArrived")
	        {
                public void onMessage( Object sender, Object data )
                {
                    // Only the island owner gets the pier badge and the stage catch-up;
                    // checkWalkers still runs for guests and routes them to the friend logic.
                    if(!ServiceLocator.getGameService().isGuestMode())
                    {
                        showUI();
                        start();
                    }
                    checkWalkers();
                }
	        };
	        NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding")
            {
                public void onMessage(Object sender, Object data)
                {
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt")
            {
                public void onMessage(Object sender, Object data)
                {
                    // The notification data is cast to Building so its name can be matched against
                    // the stage buildings.
                    onBuildingBuilt((Building) data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);


	        mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading")
	        {
                public void onMessage( Object sender, Object data )
		        {
			        removeAllWalkers();
		        }
	        };
	        NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);		    
            // Runs start() right away on activation, not only when a boat arrives, so the stage
            // catches up with buildings already on the map.
            start();
        }
        else
        {
	        // On expiry or removal of an old event, the delayed olympic building pack is added
	        // with a duration of 0.
	        if (status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
		    {
	            ServiceLocator.getProfileState().contentManager().addPackWithDuration("buildings_olympic_set_delayed", 0);
	        }		    	

	        NotificationCenter.defaultCenter().removeObserver(mShipObserver);
	        NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
	        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
			
	        stop();
        }
    }

    /**
     * Scans from the last stage down and returns the highest index whose "building" equals
     * buildingId, or STAGE_INVALID (-1). For example, stage buildings [A, B, A] with buildingId A
     * give 2. A stage with no "building" never matches.
     */
    private int stageForBuilding(String buildingId)
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>) sEventDesc.get("stages");
		for(int i = stages.size() - 1; i >= 0; --i)
		{
			String building = (String) stages.get(i).get("building");
			if(buildingId.equals(building))
               return i;
                   
		}
		return STAGE_INVALID;
    }

    private void onBuildingBuilt(Building building)
    {
        String buildingId = building.name();
        int currentStage = currentStage();

        int buildingStage = stageForBuilding(buildingId);
        if(buildingStage != STAGE_INVALID)
        {
            // Only a building for the current stage or a later one advances the stage, so it never
            // moves back. Example: with current stage 1, a building for stage 2 leads to
            // moveToStage(3), which clamps to the last index.
            if(buildingStage >= currentStage)
	            moveToStage(buildingStage + 1, true);
        }
    }

    /**
     * Catches the stage up with the map. The highest-index stage whose building exists decides the
     * result: if its index is at or above the current stage, the handler moves to index+1 and
     * returns true; otherwise it returns false unchanged. Example: with 4 stages, current 0, and
     * buildings for stages 0 and 2 present, i=2 is found first, giving moveToStage(3).
     */
    private boolean checkBuildingsDone()
    {
	    int stagesCount = stagesCount();
	    MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
	    for(int i = stagesCount - 1; i >= 0; --i)
	    {
		    Building building = buildings.get(stageBuilding(i));
	        if(building != null)
            {
                if(i >= currentStage())
                {
	                moveToStage(i + 1, true);
	                return true;
                }
                else
	                return false;
            }
	    }
	    return false;
    }
    
    /**
     * Does nothing when stage equals the current one. Otherwise it clamps the stage to the last
     * index, stores it, clears walkers and timers, and refills if asked. The clamp comes after the
     * equality check. So with 3 stages at stage 2, a request for 3 still clamps to 2 and resets
     * the walkers.
     */
    private void moveToStage(int stage, boolean addVisitors)
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>) sEventDesc.get("stages");
        
        int curStage = currentStage();
        
        if(stage != curStage)
        {
            if(stage >= stages.size())
               stage = stages.size() - 1;
            
            Log.v(getClass().getName(), "new stage = " + String.valueOf(stage));
            // currentStage() reads this key back and treats its absence as stage 0.
            mOptions.put("currentStage", stage);
            removeAllWalkers();
			if(addVisitors)
                    checkWalkers();
        }
    }
    
    /**
     * Removes each sprite and unregisters it from the person controller before clearing the list.
     * It then stops both executors, so pending scheduled adds cannot bring walkers back.
     */
    private void removeAllWalkers()
    {
	    PersonController personController = ServiceLocator.getMap().getPersonController();
		
        for(MapTouchStaff walker : mWalkers)
        {
	        walker.removeSelf();
	        personController.removeClickablePerson(walker);
        }
    
        mWalkers.clear();
        
        stopExecutors();
    }
    
    private void checkWalkers()
    {
	    if(!ServiceLocator.getGameService().isGuestMode())
            checkHomeVisitors();
		else
            checkGuestVisitors();
    }
    
    /**
     * Returns the event's map inside the social custom data, first creating and storing an empty
     * one, so later puts land in the shared data.
     */
    private HashMap<String, Object> getCustomSocData()
    {
        IslandSocialManager social = ServiceLocator.getSocial();
        
        HashMap<String, Object> result = (HashMap<String, Object>) social.getCustomSocData().get(sEventType);
        if(result == null)
        {
            result = new HashMap<String, Object>();
            social.getCustomSocData().put(sEventType, result);
        }
        
        return result;
    }

    /**
     * Applies only on a friend's island. Within a session lasting friendVisitorPeriod from its
     * start, each newly visited friend moves lastIdx one step along the chosen order. A repeat
     * visit, or reaching the end of the order, adds nobody. When the session has lapsed, a new one
     * starts with a random strategy at index 0.
     */
    private void checkGuestVisitors()
    {
        IslandSocialManager social = ServiceLocator.getSocial();
	    String friendId = ServiceLocator.getGameService().guestId();
		
	    if(friendId == null)
            return;
        
        if(!social.isPlayerFriend(friendId))
            return;

        int sessionPeriod = (Integer) sEventDesc.get("friendVisitorPeriod");
        ArrayList<ArrayList<String>> orders = (ArrayList<ArrayList<String>>) sEventDesc.get("friendOrders");

        int orderIdx;
        int strategy;
        ArrayList<String> visitedFriends;

        HashMap<String, Object> socData = getCustomSocData();

        Double startTime = (Double) socData.get("friendVisitorSessionStart");
        if(startTime != null && startTime + sessionPeriod > TimeSource.timeStatic())
        {
            // продолжаем сессию

            orderIdx = (Integer) socData.get("lastIdx");

            // The limit comes from the first order's length for every strategy. Example: with
            // orders of length 4, lastIdx 3 stops here, while lastIdx 2 moves on to entry 3.
            if(orderIdx >= orders.get(0).size() - 1)
                return;

            visitedFriends = (ArrayList<String>)socData.get("visitedFriends");

            if(visitedFriends != null && visitedFriends.contains(friendId))
                return;


            orderIdx += 1;
            socData.put("lastIdx", orderIdx);
            strategy = (Integer) socData.get("strategyNum");
        }
        else
        {
            // начало сессии
            socData.put("friendVisitorSessionStart", TimeSource.timeStatic());

            orderIdx = 0;
            socData.put("lastIdx", orderIdx);

            strategy = mRandom.nextInt(orders.size());
            socData.put("strategyNum", strategy);

            visitedFriends = new ArrayList<String>();
            socData.put("visitedFriends", visitedFriends);
        }

        // The list is the same object held in socData, either fetched from it or just put there,
        // so this add is recorded in the session.
        visitedFriends.add(friendId);
        ArrayList<String> order = orders.get(strategy);

        // Order entries are converted with getIntValue into the number of visitors to send.
        int menCount = AndroidHelpers.getIntValue(order.get(orderIdx));

        addVisitors(menCount);
    }
    
    private int currentStage()
    {
        Integer stage = (Integer)mOptions.get("currentStage");
        if(stage == null)
            return 0;
        
        return stage;
    }
    
    /**
     * Returns null for any index at or beyond the stage count.
     */
    private HashMap<String, Object> getStageDesc(int number)
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>) sEventDesc.get("stages");
        if(number < stages.size())
            return stages.get(number);
        else
            return null;
    }
	
    private int stagesCount()
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>) sEventDesc.get("stages");
	    return stages.size();
    }
	
	private String stageBuilding(int number)
	{
		return (String) getStageDesc(number).get("building");	
	}    
    
    private int stageMenCount(int number)
    {
        int count = ((Integer) getStageDesc(number).get("menCount")).intValue();
        
        return count;
    }
    
    private void checkHomeVisitors()
    {
        // Tops up to the stage's menCount. Example: with menCount 5 and 2 walkers, 3 are
        // scheduled. A zero or negative difference schedules none because the loop does not run.
        int moveToStage = stageMenCount(currentStage()) - mWalkers.size();
        addVisitors(moveToStage);
    }
    
    /**
     * Cancels any pending batch, then schedules count tasks at 0, 1000, 2000 ms and so on. Each
     * task hops to the GL view's queue and adds one walker there.
     */
    private void addVisitors(int count)
    {
        if (mVisitorsAddExecutor != null)
        {
            try
            {
                mVisitorsAddExecutor.shutdownNow();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);
        for(int i=0;i<count; i++)
        {
            mVisitorsAddExecutor.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The limit is checked again when the task runs, because walkers or
                            // the stage may have changed since scheduling.
                            if(!canAddWalker())
                                return;

                            addWalker();
                        }
                    });
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Needs a pier; the walker starts at Constants.PIER_COORD and follows a path to the "admin"
     * building. If no path is found, nothing is added. The first step must succeed before the
     * badge, tag and delegate are set and the walker is registered.
     */
    private void addWalker()
    {
	    MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
	    PierBuilding pier = (PierBuilding)buildings.get("pier");
	    Building warehouse = buildings.get("admin");				

	    if(pier != null)
	    {
	        MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false);

            RoadPath path = pier.getMap().findPathFrom(pier, warehouse, 1);
            if(path == null)
                return;
            
            walker.setPath(path);
            boolean success = walker.step(0.1f);
            if(success)
            {
                String badge = stageBadge();
                walker.setBadge(badge);

                walker.setTag("olympiad_default");
                final PersonController personController = ServiceLocator.getMap().getPersonController();
                // Routes taps to onVisitorCliked and removal requests to removeWalker, both of
                // which take the walker out of mWalkers.
                walker.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        onVisitorCliked(walker);
                    }
                
                    @Override
                    public void onShouldBeRemoved() {
                        removeWalker(walker);
                    }
                });
                
                personController.addClickablePerson(walker);
                mWalkers.add(walker);
            }
            else
            {
                Log.e(getClass().getName(), "could not add walker!");
            }
	    }
    }

    /**
     * If tryToApplyEnergy(-1) succeeds, the handler applies the stage bonus, shows any drops at
     * the walker's centre, plays the sound and removes the walker. Otherwise it shows the energy
     * alert and the walker stays.
     */
    private void onVisitorCliked(final MapTouchStaff walker)
    {
        if(ServiceLocator.getProfileState().tryToApplyEnergy(-1))
        {
	        Bonus bonus = Bonus.makeBonus(stageBonus());
	        ArrayList<BonusDropItem> bonusArr = ServiceLocator.getBonuses().applyBonus(bonus);
	        if(bonusArr != null)
	        {
	            CGPoint pos = walker.position();
	            CGSize size = walker.getSprite().getContentSize();
	            // Example: position (100,200) with a 40×60 sprite gives a centre of (120,230).
	            CGPoint centerPos = CGPoint.ccp(pos.x + size.width / 2.0f, pos.y + size.height / 2.0f);
                ServiceLocator.getMap().showBonuses(bonusArr, centerPos);		        
	        }        	
        	
            SoundSystem.playSound(R.raw.olympic_sound);
            removeWalker(walker);
		}
		else
		{
			WindowUtils.showNotEnoughActionEnergyAlert();
		}
    }

	/**
	 * Drops the walker from the list at once. The person controller then runs the removal and
	 * calls back to show the visitor's resources.
	 */
	private void removeWalker(final MapTouchStaff walker)
    {
    	PersonController personController = ServiceLocator.getMap().getPersonController();
    	walker.setBadge(null);
    	mWalkers.remove(walker);
        personController.removeVisitor(walker, CCCallback.action(new ActionCallback()
         {
             public void execute()
             {
                 ServiceLocator.getMap().getPersonController().showVisitorResources(walker);
             }
         }));
    }
    
    /**
     * Needs a non-empty "badges" list, because Random.nextInt(0) throws.
     */
    private String stageBadge()
    {
        ArrayList<String> badges = (ArrayList<String>) getStageDesc(currentStage()).get("badges");

        return badges.get(mRandom.nextInt(badges.size()));
    }
    
    private String stageBonus()
    {
        return (String) getStageDesc(currentStage()).get("bonus");
    }
    
    private boolean canAddWalker()
    {
        // Reads the current stage each call, so a stage change between scheduling and running
        // applies the new limit.
        int maxCount = ((Integer) getStageDesc(currentStage()).get("menCount")).intValue();
        
        return mWalkers.size() <= maxCount;
    }
    
    /**
     * Adds the pier badge once, guarded by hasBadge, and pulses it between 0.82 and 1.0 scale at
     * 0.4 s per step. A tap opens the progress window; timeEnd() is compared with the current
     * seconds, while activationTime() is divided by 1000.
     */
    private void showUI()
    {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if(!ServiceLocator.getGameService().isGuestMode() && !pier.hasBadge())
        {
            pier.setBadge("events/olympic_pier_badge.png", false, new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    if(!ServiceLocator.getGameService().isGuestMode())
                    {
                        HolidayProgressWindow2.show(mManager.event(mEventId).timeEnd() - System.currentTimeMillis()/1000,
                                mManager.event(mEventId).activationTime()/1000,
                                mManager.event(mEventId).timeEnd(),
                                sEventType,
                                true, true);
                    }
                }

                @Override
                public void onShouldBeRemoved() {
                }
            });
            
            CCRepeatForever loop = CCRepeatForever.action(CCSequence.actions(
                    CCScaleTo.action(0.4f, 0.82f), CCScaleTo.action(0.4f, 1.0f)));
            pier.getBadge().runAction(loop);
        }
    }
    
    /**
     * Sets this handler as the person controller's visitor delegate, so onAllDestroyed arrives
     * here, then catches the stage up with the map.
     */
    private void start() 
    {
        SoundSystem.preLoadSound(R.raw.olympic_sound);
        ServiceLocator.getGameService().setSpecialFlags(2);

        setupVisitorDelegate();
        checkBuildingsDone();		
    }
    
    private void stop() 
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        
        Building pier = buildings.get("pier");
	    if(pier != null)
		    ((PierBuilding)pier).setAnimatedBadge(null, null);

	    // removeAllWalkers calls stopExecutors again; shutdownNow on an executor that is already
	    // shut down has no further effect.
	    stopExecutors();
	    
	    removeAllWalkers();
	    
	    ServiceLocator.getGameService().resetSpecialFlags(2);

	    // Removing the event's entry means the next guest visit starts a fresh session.
	    HashMap<String, Object> socData = ServiceLocator.getSocial().getCustomSocData();	
	    if(socData!= null)
        {
            socData.remove(sEventType);
        }
    }

    private void stopExecutors()
    {
    	if (mOneVisitorAddExecutor != null)
    	{
            try
            {
                mOneVisitorAddExecutor.shutdownNow();
            }
            catch (Exception ignored)
            {
            }
    	}

        if (mVisitorsAddExecutor != null)
        {
            try
            {
            	mVisitorsAddExecutor.shutdownNow();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    private void setupVisitorDelegate()
    {
       PersonController personController = ServiceLocator.getMap().getPersonController();
	   personController.setVisitorDelegate(this);
    }

    /**
     * If the batch executor still has queued tasks, more visitors are coming, so it returns early.
     * Otherwise it shuts the batch down and replaces any earlier timer with one that calls
     * addOneVisitor on the GL thread after 60000 ms.
     */
    public void onAllDestroyed()
    {
        if (mVisitorsAddExecutor != null)
        {
            try
            {
                int queued = mVisitorsAddExecutor.getQueue().size();
                if(queued > 0)
                    return;

                mVisitorsAddExecutor.shutdownNow();
            }
            catch (Exception ignored)
            {
            }
        }
        
        if (mOneVisitorAddExecutor != null)
            mOneVisitorAddExecutor.shutdownNow();
        mOneVisitorAddExecutor = new ScheduledThreadPoolExecutor(1);
		mOneVisitorAddExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        addOneVisitor();
                    }
                });
            }
        }, 60000, TimeUnit.MILLISECONDS);
    }
    
    private void addOneVisitor()
    {
    	// Adds one visitor only for the island owner, and only when none remain.
    	if(!ServiceLocator.getGameService().isGuestMode() && mWalkers.size() == 0)
		    addVisitors(1);
    }
    
    public void iconAction()
    {
        HolidayProgressWindow2.show(mManager.event(mEventId).timeEnd() - System.currentTimeMillis()/1000,
                mManager.event(mEventId).activationTime() / 1000,
                mManager.event(mEventId).timeEnd(),
                sEventType,
                true, true);     
    }
    
    public String iconName()
    {
        return "events/event_olympiad.png";
    }
    
    public String type()
    {
        return sEventType;
    }
    
}
