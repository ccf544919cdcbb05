/*
 * Runs a timed pursuit event on the home island. While active it discounts configured buildings,
 * reskins the pier boat, and spawns tappable walkers and multi-hit bosses that walk from the pier
 * toward the admin building. Tapping a walker or boss spends energy and, with a configured chance,
 * awards pursuit points; a boss kill can also drop a weighted random bonus. Progress lives in the
 * shared mOptions map (bought packs, click count, next boss time, whether the boss info was
 * shown), so it survives island reloads and feeds getStatus. setStatus drives the lifecycle, and
 * spawns are timed on executor threads but applied to the map on the OpenGL thread through
 * queueEvent.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Boat;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.map.VisitorBoss;
import com.garsanex.android.island.map.VisitorEffectsFactory;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.chestpursuit.ChestPursuitBossInfoWindow;
import com.garsanex.android.island.ui.chestpursuit.ChestPursuitWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.ActionCallback;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.instant.CCCallback;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Serves as the handler for the chestPursuit event type and as a person-controller visitor
 * delegate, whose onAllDestroyed callback is also used here to refill walkers.
 */
public class ChestPursuitEventHandler extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate {
    public final static String KEY_BOSS = "boss";
	public final static String KEY_WALKERS = "walkers";
	public final static String KEY_BONUSES = "bonuses";
    public final static String KEY_POINT_DROP = "point_drop";
	public final static String KEY_BONUSES_PREVIEW_LIST = "list";
	public static final String KEY_STYLE = "style";
	public static final String KEY_ENERGY_COST = "energy";
    public static final String DEFAULT_VISITOR_INFO_ICON_NAME = "tourist_diamond.png";
    public static final String DEFAULT_DROP_NAME = "pursuit_diamond.png";
    public static final String sEventType = "chestPursuit";
	/**
	 * Selects which pursuit-point balance this event reads and writes. It stays simple_points
	 * unless the options carry a points_id, and onPursuitPackBought compares incoming packs
	 * against it.
	 */
	private String mPointsId = "simple_points";
	
	private NotificationObserver chestPursuitPackObserver;
	private NotificationObserver mIslandSwitchedObserver;
	/**
	 * These hold the walkers and bosses this event currently has on the map. Their sizes are
	 * compared with the configured counts to decide how many more to spawn, so every removal path
	 * must also drop the entry from the list.
	 */
	private ArrayList<MapTouchStaff> mWalkers= new ArrayList<MapTouchStaff>();
	private ArrayList<VisitorBoss> mVisitorBosses = new ArrayList<VisitorBoss>();
	public static final String DEFAULT_BADGE_NAME = "chestpursuit_walkers_diamond_badge.png";
	private NotificationObserver mIslandUnloadingObserver;
	/**
	 * Both badge names and the drop icon are fixed in the constructor from the style option and
	 * never change afterwards.
	 */
	private String mWalkersBadgeIcon;
	private String mBossesBadgeIcon;
	public static final String KEY_FIRST_KILL_NUM = "first_kill_bonus_num";

	public static final String KEY_KILL_OPTS = "kill_opts";
	private String mWalkersDropIcon;
	/**
	 * Counts only the walker taps that awarded points, and is mirrored into the options under
	 * walkersClickedCount.
	 */
	private int mWalkersClickedCount;



    public ChestPursuitEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        // Without a points_id the event falls back to the shared simple balance: the profile's
        // current total is applied under simple_points, and default localized texts are filled in
        // for the windows that read them. Otherwise the configured id is used as given.
        if (mOptions.get("points_id") == null){
        	int currentPoints = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getChestPursuitPoints());
        	ServiceLocator.getProfileState().applyChestPursuitPoints(currentPoints, mPointsId, eventId, "");
        	mOptions.put("points_id", mPointsId);
        	options.put("points_name", Game.getStringById("simple_points_name"));
        	options.put("points_name_2", Game.getStringById("simple_points_name2"));
        	options.put("not_enough_points_alert", Game.getStringById("cantBuyChestPursuitText"));
        	options.put("slider_window_text", Game.getStringById("pursuitpointsDesc"));		
        	options.put("complete_event_alert", Game.getStringById("chestpursuitShutdown2"));
        } else {
        	mPointsId = (String) mOptions.get("points_id");
        }
        // A non-empty style picks style-specific icon names. For example, style zombie gives
        // chestpursuit_walkers_zombie_badge.png, chestpursuit_walkers_zombie_boss_badge.png and
        // pursuit_zombie.png. Without a style, walkers and bosses share the default badge.
        if (options.containsKey(KEY_STYLE) && !options.get(KEY_STYLE).equals("")) {
			String style = (String) options.get(KEY_STYLE);
			mWalkersBadgeIcon = "chestpursuit_walkers_" + style + "_badge.png";
			mBossesBadgeIcon = "chestpursuit_walkers_" + style + "_boss_badge.png";
			mWalkersDropIcon = "pursuit_" + style + ".png";
		} else {
	        mBossesBadgeIcon = DEFAULT_BADGE_NAME;
			mWalkersBadgeIcon = DEFAULT_BADGE_NAME;
			mWalkersDropIcon = "pursuit_diamond.png";
		}
        // Restores the counter that onVisitorCliked writes back into the options, so the tally
        // continues instead of restarting at 0.
        if (options.containsKey("walkersClickedCount")){
        	mWalkersClickedCount = AndroidHelpers.getIntValue(options.get("walkersClickedCount"));
        } else {
        	mWalkersClickedCount = 0;
        }
    }

    @Override
    public void setStatus(int status) {
		switch (status) {
		case Event.EVENT_STATUS_ACTIVE:
			// The zombie style preloads the sounds used by its fireball and zombie-cry effects, so
			// the first hit doesn't wait on loading.
			if (mOptions.containsKey("style")){
				if (mOptions.get("style").equals("zombie")){
					SoundSystem.preLoadSound(R.raw.fireball);
					SoundSystem.preLoadSound(R.raw.zombie_cry);
				}
			}

            checkBoatSkin(false);
			
			// Pack purchases are matched by points_id in onPursuitPackBought, so a notification
			// meant for another pursuit event is ignored here.
			chestPursuitPackObserver = new NotificationObserver("NotifyChestPursuitPackBought") {
	        	@Override
	            public void onMessage(Object sender, Object param) {
	                onPursuitPackBought(param);
	            }
	        };
	        
	        // After each map load, the boat skin is refreshed only on the home map (index 0)
	        // outside guest mode. If the event is still active, discounts are reapplied and
	        // spawning restarts; otherwise the boat is reverted.
	        mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
	            @Override
	            public void onMessage(Object o, Object o1) {
	            	//update only for home map
	            	if ((!ServiceLocator.getGameService().isGuestMode())&&(ServiceLocator.getGameService().getCurrentMapIndex() == 0))
            			ChestPursuitEventHandler.this.checkBoatSkin(false);

	            	//start only if enabled
	            	if (ServiceLocator.getEvents().getActiveEventByID(mEventId) != null){
	            		overloadBuildings();
	            		start();
	            	} else
	            		ChestPursuitEventHandler.this.checkBoatSkin(true);
	            }
	        };

	        // Before another island loads, every walker and boss is taken off the map without
	        // effect and the executors are shut down, so no queued spawn lands on the wrong map.
	        mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object o, Object o1) {
                    removeAllWalkers();
                    removeAllBosses();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
	        NotificationCenter.defaultCenter().addObserver(chestPursuitPackObserver);
	        NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);

			// overloadBuildings runs before start, so prices are already discounted when walkers
			// appear. It restores any building that already carries a discount before discounting
			// it again, so calling it on every map load does not compound the reduction.
			overloadBuildings();
			start();
			break;
		// These three ending statuses undo the discounts, stop listening for packs and map loads,
		// reset this points id's balance, clear all visitors and revert the boat.
		case Event.EVENT_STATUS_EXPIRED:
		case Event.EVENT_STATUS_REMOVE_OLD_EVENT:
		case Event.EVENT_STATUS_COMPLETED:
			restoreBuildings();
	        NotificationCenter.defaultCenter().removeObserver(chestPursuitPackObserver);
			NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
			
			//reset pursuit points
			ServiceLocator.getProfileState().resetChestPursuitPoints(mPointsId);
			
			stop();
            checkBoatSkin(true);
			break;
        // Delayed finish removes map content like the other ending statuses but keeps the point
        // balance and keeps pack purchases working. The pack observer is replaced rather than
        // added a second time.
        case Event.EVENT_STATUS_DELAYED_FINISH:
        	if (chestPursuitPackObserver != null)
        		NotificationCenter.defaultCenter().removeObserver(chestPursuitPackObserver);
        	chestPursuitPackObserver = new NotificationObserver("NotifyChestPursuitPackBought") {
	        	@Override
	            public void onMessage(Object sender, Object param) {
	                onPursuitPackBought(param);
	            }
	        };
	        NotificationCenter.defaultCenter().addObserver(chestPursuitPackObserver);
	        
			restoreBuildings();
        	stop();
            checkBoatSkin(true);
			// Asks any open pursuit window to redraw so it shows the finished state.
			NotificationCenter.defaultCenter().postNotification("ActionUpdateChestPursuitWindow", null, null);
			// The logs_sent flag in the options makes the two total-count events go out once, even
			// if this status is set again.
			if (!mOptions.containsKey("logs_sent")){
				int walkersClickedCount = 0;
				int totalMoney2ForEnergy = 0;
				if (mOptions.containsKey("walkersClickedCount"))
					walkersClickedCount = AndroidHelpers.getIntValue(mOptions.get("walkersClickedCount"));
				if (mOptions.containsKey("totalMoney2ForEnergy"))
					totalMoney2ForEnergy = AndroidHelpers.getIntValue(mOptions.get("totalMoney2ForEnergy"));
				LogManager.instance().logEvent("event_chestpursuit_total_walkers_clicked", "count", walkersClickedCount, "points_id", mPointsId);
				LogManager.instance().logEvent("event_chestpursuit_total_money2_for_energybar_refilling", "count", totalMoney2ForEnergy, "points_id", mPointsId);
				mOptions.put("logs_sent", true);
			}
			
        	break;
		default: break;
		}
    }
    

    
    /**
     * The universalEvent option makes iconAction and the first-boss info window do nothing.
     */
    private boolean isUniversalEvent(){
   	 return AndroidHelpers.getBooleanValue(mOptions.get("universalEvent")); 
    }

    @Override
    public void iconAction() {
    	if (isUniversalEvent())
    		return;        
        // timeEnd is treated as seconds, hence the millisecond clock is divided by 1000 before
        // subtracting.
        long timeleft = mManager.event(mEventId).timeEnd() - System.currentTimeMillis() / 1000;

        //ChestPursuit Info Window
        ChestPursuitWindow.show(timeleft, mOptions, mEventId);
    }

	/**
	 * Expects param to be a HashMap carrying points_id and id. Packs for another points_id are
	 * ignored. A matching pack is recorded as bought, and a liberty-style pack also adds one to
	 * the count_chests_of_liberty achievement.
	 */
	public void onPursuitPackBought(Object param) {
		HashMap userData = (HashMap) param;
		if (userData.containsKey("points_id") && ((String) userData.get("points_id")).equals(mPointsId)){
			int packId = AndroidHelpers.getIntValue(userData.get("id"));
			removePack(packId);
			if (userData.containsKey(KEY_STYLE)){
				String packStyle = (String) userData.get(KEY_STYLE);
				if (packStyle.equals("liberty"))
					AchievementsLogic.sharedLogic().addValue(1L, "count_chests_of_liberty");
			}
		}
	}
    
    
    /**
     * Appends the pack id to the bought list in the options, creating the list on first purchase,
     * then asks the window to refresh with the updated options. A repeated id is appended again.
     */
    private void removePack(int param) {
		ArrayList<Integer> bought = (ArrayList<Integer>) mOptions.get("bought");
    	if (bought == null)
    		bought = new ArrayList<Integer>();
    	
    	bought.add(param);
    	
    	mOptions.put("bought", bought);
    	NotificationCenter.defaultCenter().postNotification("ActionUpdateChestPursuitWindow", null, mOptions);
	}


	 @Override
	    public Object getStatus() {
	        // Reports a one-element list holding the current point balance and the bought pack
	        // ids. The balance key is pursuitPoints for the simple balance and the points id
	        // itself otherwise; a points_id of gold yields the key gold. chestsBought is null
	        // before any purchase.
	        ArrayList<HashMap<String, Object> > result = new ArrayList<HashMap<String, Object> >();
	        HashMap<String, Object> status = new HashMap<String, Object>();

			String pursuitPointsKey = "pursuitPoints";
			if (!mPointsId.equals("simple_points"))
				pursuitPointsKey = mPointsId;
			
			status.put(pursuitPointsKey, ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId));
			
	        ArrayList<Integer> chestsBought = (ArrayList<Integer>) mOptions.get("bought");
	        status.put("chestsBought", chestsBought);
	        
        	result.add(status);

	        return result;
	    }

	/**
	 * Writes each configured discount into the shared map object info as round(price × (1 −
	 * discount/100)). It keeps the original in origPrice and records in priceType whether money1
	 * (1) or money2 (2) changed. Example: money1 250 at discount 20 becomes round(250 × 0.8) =
	 * 200.
	 */
	private void overloadBuildings(){
        ArrayList <HashMap> buildings;
        // A buildings option of another type is caught here and leaves all prices untouched.
        try {
            buildings = (ArrayList <HashMap>) mOptions.get("buildings");
        }
        catch (Exception e) {
            return;
        }
        if (buildings == null) return;

        for (HashMap item: buildings)
        {
            String buildingID = (String) item.get("name");
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildingID);

            if (info == null) continue;
            
            // Restoring first makes the discount apply to the original price rather than to an
            // already reduced one.
            if (info.containsKey("discount"))
            	restoreBuilding(buildingID);

            Object discountObj = item.get("discount");
            // Скидка может быть задана как строкой, так и числом
            int discount = 0;
            if (discountObj instanceof String) {
                discount = Integer.parseInt((String) discountObj);
            } else if (discountObj instanceof Integer) {
                discount = AndroidHelpers.getIntValue(discountObj);
            }

            // A discount over 100 would make the price negative, so that entry is skipped.
            if (discount > 100) continue;

            Integer money1 = AndroidHelpers.getIntValue(info.get("money1"));
            Integer money2 = AndroidHelpers.getIntValue(info.get("money2"));

            int result = -1;
            // money1 is discounted when it is nonzero; otherwise money2 is. This mirrors the
            // fallback restoreBuilding uses when priceType is absent.
            if (money1 != null && money1 != 0) {
                result = (int) Math.round(money1.floatValue() * (1.0 - discount / (double) 100));
                info.put("origPrice", money1);
                info.put("money1", result);
                info.put("priceType", 1);
            } else if (money2 != null) {
                result = (int) Math.round(money2.floatValue() * (1.0 - discount / (double) 100));
                info.put("origPrice", money2);
                info.put("money2", result);
                info.put("priceType", 2);
            } else continue;

            info.put("discount", discount);
        }
    }

	private void restoreBuildings(){
        ArrayList <HashMap> buildings;
        try {
            buildings = (ArrayList <HashMap>) mOptions.get("buildings");
        }
        catch (Exception e){
            return;
        }
        if (buildings == null) return;

        for (HashMap item: buildings){
            String buildingID = (String) item.get("name");
            restoreBuilding(buildingID);
        }
    }
	
	/**
	 * Puts origPrice back into the currency named by priceType and clears all three discount keys.
	 * Without priceType, it falls back on whether money1 is nonzero. Nothing changes unless
	 * origPrice reads as a non-null value.
	 */
	private void restoreBuilding(String buildingID){
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildingID);
        if (info == null) return;
		Integer value = AndroidHelpers.getIntValue(info.get("origPrice"));
		if (value != null){
			Integer money1 = AndroidHelpers.getIntValue(info.get("money1"));
			Integer priceType = AndroidHelpers.getIntValue(info.get("priceType"));
			if (priceType != null) {
				if (priceType == 1)
					info.put("money1",  value);
				else
					info.put("money2",  value);
			} else {
				if (money1 != null && money1 != 0)
					info.put("money1",  value);
				else
					info.put("money2",  value);
			}

			info.remove("origPrice");
			info.remove("discount");
			info.remove("priceType");
        }
	}
	
    @Override
    public void onAllDestroyed() {
    	if (mWalkers.size() == 0)
    		checkWalkers();
    	if (mVisitorBosses.size() == 0){
    	}
    }
    
    /**
     * Shuts down the spawning executors, dropping their pending scheduled tasks, and swallows
     * shutdown failures. Nulling the boss executor is what lets checkBosses start a fresh boss
     * chain later.
     */
    private void stopExecutors(){
    	if (mOneVisitorAddExecutor != null)
    		try{
    			mOneVisitorAddExecutor.shutdownNow();
    		}catch (Exception e){
    		}
    	if (mVisitorsAddExecutor != null)
        	try{
        		mVisitorsAddExecutor.shutdownNow();
        	}catch (Exception e){
        	}
        mVisitorsAddExecutor = null;
        if (mVisitorsBossesAddExecutor!= null)
        	try{
        		mVisitorsBossesAddExecutor.shutdownNow();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        mVisitorsBossesAddExecutor = null;
    }
    
    /**
     * Schedules walkersOffset spawn attempts 6 seconds apart on a new single-thread executor; any
     * earlier executor is shut down along with its pending spawns. An offset of 3 runs attempts at
     * 0, 6000 and 12000 ms, and zero or a negative offset schedules nothing.
     */
    private void addWalkers(int walkersOffset) {
    	if(mVisitorsAddExecutor != null) {
    		try {
    			mVisitorsAddExecutor.shutdownNow();
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);

    	for (int i=0; i<walkersOffset; i++){
    		mVisitorsAddExecutor.schedule(new Runnable() {
    						
    						@Override
    						public void run() {
    							// The map state is checked when the attempt runs, because the
    							// player may have entered guest mode or left the home map during
    							// the wait.
    							if ((ServiceLocator.getGameService().isGuestMode())|| (ServiceLocator.getGameService().getCurrentMapIndex() != 0))
        							return;
    							
    							// The map itself is changed on the OpenGL thread, where the walker
    							// count is checked again just before adding.
    							CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
    								
    					            @Override
    					            public void run() {
    									if (!canAddWalker())
    										return;
    	    							addWalker();
    					            }
    					        });
    							
    						}
    					}, i*6000, TimeUnit.MILLISECONDS);
    	}
	}
    
	/**
	 * This is the single place a boss decision gets scheduled: one run after delay seconds. It
	 * does nothing once the boss executor has been cleared, which ends the chain.
	 */
	private void tryToAddBoss(int delay){
		if (mVisitorsBossesAddExecutor == null)
			return;

		// Saving the absolute due time in seconds lets checkBosses resume the remaining wait after
		// an island reload instead of restarting the full interval.
		mOptions.put("nextBossTime", (System.currentTimeMillis()/1000 + (double) delay));

		mVisitorsBossesAddExecutor.schedule(new Runnable() {
		
			@Override
			public void run() {
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					
		            @Override
		            public void run() {
		            	// The saved due time is cleared first, because once the decision runs
		            	// there is no pending wait left to resume.
		            	mOptions.remove("nextBossTime");
						boolean makeDecision = false;
						HashMap<String, Object> bossData = (HashMap)mOptions.get("boss");
						if (bossData != null){
							//find out whether we must make a decision
							float probability = Float.valueOf((String) bossData.get("probability"));
							
							// probability is read as a string. A boss appears when the roll is at
							// most that value; with 0.25, roughly one decision in four spawns a
							// boss. A failed roll, or no boss data, just schedules the next
							// attempt through onBossIntervalEllapsed.
							if ((float)Math.random() <= probability)
								makeDecision = true;
						}
						//yes, make a decision
						if (makeDecision)
							addBoss();
						else
							onBossIntervalEllapsed(false);
		            }
				});
			}
		}, delay, TimeUnit.SECONDS);
	}
	
	/**
	 * Removes every tracked walker without the tap effect, then stops all executors so no queued
	 * spawn refills the map.
	 */
	private void removeAllWalkers(){
		PersonController pc = ServiceLocator.getMap().getPersonController();
    	for (MapTouchStaff walker : mWalkers)
    		pc.removeVisitorWithoutEffect(walker);
    	mWalkers.clear();
		stopExecutors();
	}
	
	/**
	 * Stopping the executors here also halts walker spawning, not only bosses.
	 */
	private void removeAllBosses(){
		PersonController pc = ServiceLocator.getMap().getPersonController();
    	for (VisitorBoss boss : mVisitorBosses)
    		pc.removeVisitorWithoutEffect(boss);
    	mVisitorBosses.clear();
		stopExecutors();
	}

	/**
	 * Sets special flag 2 on the game service for as long as the event runs (stop clears it), then
	 * fills walkers and starts the boss chain.
	 */
	private void start() {
		SoundSystem.preLoadSound(R.raw.olympic_sound);
		ServiceLocator.getGameService().setSpecialFlags(2);
		checkWalkers();
		checkBosses();
	}

	/**
	 * Clears the pier badge, stops spawning, removes all walkers and bosses, clears flag 2 and
	 * drops this event type's entry from the custom social data.
	 */
	private void stop() {
		PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

        if (pier != null) {
			pier.setAnimatedBadge(null, null);
        }
		stopExecutors();
    	removeAllWalkers();
    	removeAllBosses();

		ServiceLocator.getGameService().resetSpecialFlags(2);

		HashMap<String, Object> customSocData = ServiceLocator.getSocial().getCustomSocData();

        if (customSocData!= null)
        {
            customSocData.remove(type());
        }
	}
	
	//============================================== walkers and bosses section =======================================================
	private void addBoss() {
		// Spawns one boss at the pier heading toward the admin building. Every outcome after
		// finding the pier calls onBossIntervalEllapsed, which schedules the next attempt or
		// retires the executor. Without a pier, the chain of attempts stops here.
		MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
		PierBuilding pier = (PierBuilding) buildings.get("pier");
		Building admin = buildings.get("admin");

		if (pier != null) {
			int skinNumber = getSkin(KEY_BOSS);
			final PersonController pc = ServiceLocator.getMap().getPersonController();
			// onDamage plays the configured effect and refreshes the badge when it ends. onKill
			// removes the boss and grants rewards only inside the removal callback, after the boss
			// is gone.
			VisitorBoss.BossHitHandler hitHandler = new VisitorBoss.BossHitHandler(){
				@Override
				public void onDamage(final VisitorBoss boss) {
					CCCallback callback = CCCallback.action(new ActionCallback() {
	
						@Override
						public void execute() {
							boss.updateBadge(null, true);
						}
					});

					CCAction effect;
					// effects.boss picks the animation. Unknown names, and a missing effects map,
					// fall back to the fireball; flower and shine both use the shine effect.
					if (mOptions.containsKey("effects")){
						HashMap<String, Object> effects = (HashMap<String, Object>) mOptions.get("effects");
						String visitorEffect = String.valueOf(effects.get(KEY_BOSS));
						if (visitorEffect.equals("firebt"))
							effect = VisitorEffectsFactory.getFireBallEffect(boss, callback);
						else if (visitorEffect.equals("flower"))
							effect = VisitorEffectsFactory.getShineEffect(boss, callback);
						else if (visitorEffect.equals("snow"))
							effect = VisitorEffectsFactory.getSnowEffect(boss, callback);
						else if (visitorEffect.equals("zombie_kill"))
							effect = VisitorEffectsFactory.getZombieCryEffect(boss, callback);
						else if (visitorEffect.equals("shine"))
							effect = VisitorEffectsFactory.getShineEffect(boss, callback);
						else 
							effect = VisitorEffectsFactory.getFireBallEffect(boss, callback);
						
						} else {
							effect = VisitorEffectsFactory.getFireBallEffect(boss, callback);
					}
					
					boss.getSprite().runAction(effect);
				}

				@Override
				public void onKill(final VisitorBoss boss) {
					
				    pc.removeVisitor(boss, CCCallback.action(new ActionCallback() {

						@Override
						public void execute() {
							boss.updateBadge(null, true);

							// Rewards apply only with a non-empty style. With a boss chance of
							// 0.5, about half of kills show and credit point_drop points at the
							// sprite centre and roll a kill bonus. The per-style boss achievement
							// counts every kill regardless.
							if (mOptions.containsKey("style")){
								if (!mOptions.get("style").equals("")) {
									HashMap<String, Object> buildingOptions = (HashMap<String, Object>) mOptions.get("boss");
									double probability = Double.valueOf((String) buildingOptions.get("chance"));
									Random rnd = new Random();
									if (rnd.nextDouble() < probability){
										CGPoint position = boss.position();
										CGSize size = boss.getSprite().getContentSize();
										CGPoint pursuitPointPosition = CGPoint.ccp(position.x + size.width /2, position.y + size.height /2);
										int pursuitPointsPerBoss = Integer.parseInt(String.valueOf(buildingOptions.get(KEY_POINT_DROP)));
										ServiceLocator.getMap().showClickablePursuitPoints(pursuitPointsPerBoss, pursuitPointPosition, mWalkersDropIcon);
										ServiceLocator.getProfileState().applyChestPursuitPoints(pursuitPointsPerBoss, mPointsId, mEventId, "boss_klick");
										applyKillBonus(position);
									}
									String style = (String) mOptions.get("style");
									AchievementsLogic.sharedLogic().addValue(1L, "count_"+style+"_boss_clicked");
								}
							}

							// The boss leaves the list before checkBosses, so the freed slot
							// counts as missing.
							boss.setBadge(null);
							mVisitorBosses.remove(boss);
							checkBosses();
						}
					}));
				}
			};

			// Hit points are drawn once per boss from the hp_min..hp_max range.
			final VisitorBoss boss = new VisitorBoss(pier.getMap(), Constants.PIER_COORD, false, skinNumber, hitHandler);
			boss.setMaxHitPoints(getNeedBossHits());
			RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
			if (path != null) {
				boss.setPath(path);
				// The visitor is only registered and tracked if its first step along the
				// pier-to-admin path succeeds; otherwise it is dropped, never counted, and the
				// next attempt is scheduled.
				if (boss.step(0.1f)) {
					boss.setBadge(mBossesBadgeIcon);
					String style = "";
					if (mOptions.containsKey("style"))
						style = (String) mOptions.get("style");

					// The zombie tag variant is used for the zombie and halloween styles; any
					// other style, including none, gets the default variant.
					String tagStyle = (style.equals("zombie") || style.equals("halloween")) ? "_zombie" : "_default";

					boss.setTag(type() + tagStyle);
					boss.setDelegate(new MapTouchDelegate() {
	                    @Override
	                    public void onTouch() {
	                    	onBossClicked(boss);
	                    }

						// When the map asks for removal, the boss leaves without effect or reward,
						// and checkBosses is asked to fill its slot.
						@Override
						public void onShouldBeRemoved() {
							mVisitorBosses.remove(boss);
					    	pc.removeVisitorWithoutEffect(boss);
	                        checkBosses();
						}
	                });
					pc.addVisitor(boss);
					mVisitorBosses.add(boss);
					// The next decision is scheduled right after a successful add, so further
					// bosses keep arriving up to the configured count while this one walks.
					onBossIntervalEllapsed(true);
				} else {
					Log.e(getClass().getName(), "could not add walker!");
					onBossIntervalEllapsed(false);
				}
			} else {
				onBossIntervalEllapsed(false);
			}
		} else {
			return;
		}
	}
	
	/**
	 * mVisitorsAddExecutor paces walker spawns, and mVisitorsBossesAddExecutor paces boss
	 * decisions. A null boss executor is how checkBosses knows no chain is running; it is volatile
	 * because it is written and read from different threads.
	 */
	private ScheduledThreadPoolExecutor mOneVisitorAddExecutor;
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;
    private volatile ScheduledThreadPoolExecutor mVisitorsBossesAddExecutor;
	
	/**
	 * Spawns one walker at the pier heading toward the admin building. The walker is tracked only
	 * if its first step along the path succeeds; otherwise it is dropped with a log entry. No
	 * path, no admin building or no pier all mean no walker, and nothing retries until the next
	 * refill.
	 */
	private void addWalker() {
		MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
		final PierBuilding pier = (PierBuilding) buildings.get("pier");
		Building admin = buildings.get("admin");

		if (pier != null) {
			//Get random skin
			int skinNumber = getSkin(KEY_WALKERS);

			final MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, skinNumber);
			RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
			if (path != null) {
				walker.setPath(path);
				if (walker.step(0.1f)) {
					walker.setBadge(mWalkersBadgeIcon);
					String style = "";
					if (mOptions.containsKey(KEY_STYLE))
						style = (String) mOptions.get(KEY_STYLE);

					String tagStyle = (style.equals("zombie") || style.equals("halloween")) ? "_zombie" : "_default";
					walker.setTag(type() + tagStyle);
					final PersonController pc = ServiceLocator.getMap().getPersonController();
					// handle visitor click
					walker.setDelegate(new MapTouchDelegate() {
	                    @Override
	                    public void onTouch() {
	                    	onVisitorCliked(walker);
	                    }

						@Override
						public void onShouldBeRemoved() {
							// The walker must leave the list before onAllDestroyed, since the
							// refill only fires once the list is empty.
							mWalkers.remove(walker);
						    pc.removeVisitorWithoutEffect(walker);
	                        onAllDestroyed();
						}
	                });
					pc.addVisitor(walker);
					mWalkers.add(walker);
				} else {
					Log.e(getClass().getName(), "could not add walker!");
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}
	
	/**
	 * Checked on the OpenGL thread right before each spawn, so walkers added meanwhile are
	 * counted. The walkers map must be present in the options.
	 */
	private boolean canAddWalker(){
    	HashMap<String, Object> walkersData = (HashMap)mOptions.get("walkers");
     	int maxCount = AndroidHelpers.getIntValue(walkersData.get("count"));
     	return (mWalkers.size() <= maxCount);
	}
	
	/**
	 * Charges walkers.energy first. If the player cannot afford it, the low-energy alert is shown
	 * and the walker stays. The effects.npc name is passed to the removal effect, and is empty
	 * when no effects are configured.
	 */
	private void onVisitorCliked(final MapTouchStaff visitor) {
    	HashMap<String, Object> walkersData = (HashMap)mOptions.get("walkers");
		int energy = AndroidHelpers.getIntValue(walkersData.get(ChestPursuitEventHandler.KEY_ENERGY_COST));
		if (ServiceLocator.getProfileState().tryToApplyEnergy(-energy)) {
			PersonController pc = ServiceLocator.getMap().getPersonController();
			String visitorEffect = "";
			if (mOptions.containsKey("effects")){
				HashMap<String, Object> effects = (HashMap<String, Object>) mOptions.get("effects");
				visitorEffect = String.valueOf(effects.get("npc"));
			}
			pc.removeVisitorWithEffect(visitor, CCCallback.action(new ActionCallback() {

					@Override
					public void execute() {
						visitor.setBadge(null);
						HashMap<String, Object> buildingOptions = (HashMap<String, Object>) mOptions.get(KEY_WALKERS);
						double probability = Double.valueOf((String) buildingOptions.get("chance"));
						Random rnd = new Random();
						// With walkers.chance 0.3, about 3 in 10 taps drop point_drop points at
						// the sprite centre. Only those taps raise walkersClickedCount, which is
						// stored in the options for the delayed-finish log.
						if (rnd.nextDouble() < probability){
							CGPoint position = visitor.position();
							CGSize size = visitor.getSprite().getContentSize();
							CGPoint pursuitPointPosition = CGPoint.ccp(position.x + size.width /2, position.y + size.height /2);
							int pursuitPointsPerWalker = Integer.parseInt(String.valueOf(buildingOptions.get(KEY_POINT_DROP)));
							ServiceLocator.getMap().showClickablePursuitPoints(pursuitPointsPerWalker, pursuitPointPosition, mWalkersDropIcon);
							ServiceLocator.getProfileState().applyChestPursuitPoints(pursuitPointsPerWalker, mPointsId, mEventId, "tourist_click");
							mWalkersClickedCount+=1;
							mOptions.put("walkersClickedCount", mWalkersClickedCount);
						}
						
						// The walker leaves the list only after its removal effect ends, and
						// onAllDestroyed refills once the last walker is gone.
						mWalkers.remove(visitor);
						
						onAllDestroyed();
						
						String style = (String) mOptions.get("style");
						AchievementsLogic.sharedLogic().addValue(1L, "count_"+style+"_walker_clicked");
					}
				}),visitorEffect);
			} else {
				WindowUtils.showNotEnoughActionEnergyAlert();
			}
	}

	/**
	 * The first boss tap only opens the info window and costs nothing. Later taps cost boss.energy
	 * and deal one hit when affordable.
	 */
	private void onBossClicked(VisitorBoss boss) {
		if (!checkFistBossClick()){
	    	HashMap<String, Object> bossData = (HashMap<String, Object>)mOptions.get(KEY_BOSS);
			int energy = AndroidHelpers.getIntValue(bossData.get(KEY_ENERGY_COST));
			if (ServiceLocator.getProfileState().tryToApplyEnergy(-energy)){
				boss.onHit(false);
			} else {
				WindowUtils.showNotEnoughActionEnergyAlert();
			}
		}
	}
    
    /**
     * Returns true only on the first call for a non-universal event. Recording alreadyShowBossInfo
     * in the options makes every later tap go through.
     */
    public boolean checkFistBossClick() {
		// universal events skip the boss info window
    	if (isUniversalEvent())
    		return false;
    	
    	if (!AndroidHelpers.getBooleanValue(mOptions.get("alreadyShowBossInfo"))){
			mOptions.put("alreadyShowBossInfo", true);
			showBossInfoWindow();
			return true;
    	}
    	return false;
	}

	/**
	 * Walkers never spawn in guest mode; checkHomeWalkers further limits them to the home map.
	 */
	private void checkWalkers(){
		if (!ServiceLocator.getGameService().isGuestMode())
			checkHomeWalkers();
	}
	
	/**
	 * Starts a boss chain only on the home map, outside guest mode, when fewer bosses exist than
	 * boss.count and no chain is running. A saved nextBossTime is resumed: a saved 1000 with the
	 * clock at 970 waits 30 seconds, and a time already past waits 0. Without a saved time, the
	 * full interval is used.
	 */
	private void checkBosses(){
		if ((ServiceLocator.getGameService().isGuestMode())||(ServiceLocator.getGameService().getCurrentMapIndex() != 0))
			return;
		
		if (mOptions.containsKey(KEY_BOSS)){
			HashMap<String, Object> buildingOptions = (HashMap<String, Object>) mOptions.get(KEY_BOSS);
			int bossesMaxCount = AndroidHelpers.getIntValue(buildingOptions.get("count"));
			int bossesOffset = bossesMaxCount - mVisitorBosses.size();
			if (mVisitorsBossesAddExecutor == null && bossesOffset > 0){
				int delay = 0;
				if (mOptions.containsKey("nextBossTime")){
					double time = AndroidHelpers.getDoubleValue(mOptions.get("nextBossTime"))- System.currentTimeMillis()/1000;
					Log.v("stamp", String.valueOf(time));
					delay = (int)time;
					if (delay<0)
						delay = 0;
				}
				else
					delay = AndroidHelpers.getIntValue(buildingOptions.get("interval"));

				mVisitorsBossesAddExecutor = new ScheduledThreadPoolExecutor(1);
				tryToAddBoss(delay);
			}
		}
	}
	
	private void checkHomeWalkers(){
		if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
        	return;
		
		//Add visitors for home map
    	HashMap<String, Object> walkersData = (HashMap)mOptions.get(KEY_WALKERS);
    	int maxCount = AndroidHelpers.getIntValue(walkersData.get("count"));
    	// Requests exactly the missing number: count 5 with 2 walkers on the map schedules 3
    	// spawns.
    	int visitorsOffset = maxCount - mWalkers.size();
    	
    	addWalkers(visitorsOffset);
	}

	/**
	 * Picks a model for walkers or bosses from the types list. Each type rolls a random number and
	 * passes when the roll is below its probability. Among passing types, the one whose
	 * probability exceeds its roll by the smallest margin wins, with ties broken at random. If
	 * none passes, the first type with the highest probability is used; -1 means no types are
	 * configured.
	 */
	private int getSkin(String key){
		int skinNumber = -1;
		if (mOptions.get(key)!= null && ((HashMap<String, Object>)mOptions.get(key)).containsKey("types")){
			ArrayList<Object> typesList = (ArrayList<Object>) ((HashMap<String, Object>)mOptions.get(key)).get("types");
			ArrayList<Integer> chosenList = new ArrayList<Integer>();
			
			float chosenProb = 0.0f;
			int chosenID = 0;
			float currentDif = 1.0f;
			
			for (int i = 0; i< typesList.size(); i++){
				float probability = AndroidHelpers.getFloatValue(((HashMap<String, Object>) typesList.get(i)).get("probability"));
				float rndNumber = (float) Math.random();
				if (rndNumber<probability){
					// Example: probabilities 0.8 and 0.3 with rolls 0.5 and 0.1 give margins 0.3
					// and 0.2, so the second type is chosen.
					if (probability - rndNumber < currentDif){
						chosenList.clear();
						chosenList.add(i);
						currentDif = probability - rndNumber;
					} else if (probability - rndNumber == currentDif){
						chosenList.add(i);
					}
				}
				
				if (probability > chosenProb){
					chosenID = i;
					chosenProb = probability;
				}
			}
			
			if (chosenList.size()>0)
				skinNumber = AndroidHelpers.getIntValue(((HashMap<String, Object>) typesList.get(chosenList.get(new Random().nextInt(chosenList.size())))).get("model"));
			else
				skinNumber = AndroidHelpers.getIntValue(((HashMap<String, Object>) typesList.get(chosenID)).get("model"));
		}
		
		return skinNumber;
	}

    
    private int getBossMaxCount() {
        HashMap<String, Object> bossData = (HashMap)mOptions.get(KEY_BOSS);
        return AndroidHelpers.getIntValue((String) bossData.get("count"));
    }
    
    /**
     * While fewer bosses exist than boss.count, the next decision is scheduled after boss.interval
     * seconds. Once the count is full, the executor is shut down and cleared, so checkBosses can
     * start a new chain after a boss leaves.
     */
    private void onBossIntervalEllapsed(boolean isAdded) {
        if (getBossMaxCount() - mVisitorBosses.size() > 0) {
            HashMap<String, Object> bossData = (HashMap)mOptions.get(KEY_BOSS);
            int interval = AndroidHelpers.getIntValue(bossData.get("interval"));
            tryToAddBoss(interval);
        } else {
        	try {
    			mVisitorsBossesAddExecutor.shutdownNow();
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
        	mVisitorsBossesAddExecutor = null;
        }
    }
    
    //Calculate needed hits for boss based on config and randomize
    public int getNeedBossHits(){
    	int min = AndroidHelpers.getIntValue(((HashMap<String, Object>)mOptions.get(KEY_BOSS)).get("hp_min"));
    	int max = AndroidHelpers.getIntValue(((HashMap<String, Object>)mOptions.get(KEY_BOSS)).get("hp_max"));
    	
    	Random rnd = new Random();

    	// Draws a value in [min, max]: for hp_min 3 and hp_max 6 the boss needs 3, 4, 5 or 6
    	// hits. nextInt throws when max is below min.
    	return min+(rnd.nextInt(max-min+1));
    }
    
    /**
     * Sets the pier boat's image to the boat option, or back to boat.png when changeBack is true.
     * It also replaces the boat's touch delegate with one that ignores touches and removal.
     */
    private void changeBoatSkin(boolean changeBack){
    	String newBoatSkin = (String) mOptions.get("boat");
    	
		PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
	
		if (pier != null){
			final Boat boat = pier.getBoat();
	
			if (boat != null) {
				if (!changeBack)
					boat.setInstantSpecial(newBoatSkin);
				else
					boat.setInstantSpecial("boat.png");
				boat.setDelegate(new MapTouchDelegate() {
					@Override
					public void onShouldBeRemoved() {
					}

					@Override
					public void onTouch() {
					}
				});
			}
		}
    }
    
    /**
     * Acts only when a non-empty boat option is configured; isRemoved true reverts to the plain
     * boat.
     */
    private void checkBoatSkin(boolean isRemoved){
		if (mOptions.containsKey("boat") && !mOptions.get("boat").equals(""))
			changeBoatSkin(isRemoved);
    }
    
	@SuppressWarnings("unchecked")
	private void applyKillBonus(final CGPoint position1) {
		HashMap<String, Object> bossData = (HashMap<String, Object>) mOptions.get("boss");
		HashMap<String, Object> bossKillOpts = (HashMap<String, Object>) bossData.get(KEY_KILL_OPTS);
		ArrayList<HashMap<String, Object>> bonuses = (ArrayList<HashMap<String, Object>>) bossKillOpts.get(KEY_BONUSES);
		HashMap<String, Object> bonusData = null;
		if (bossKillOpts.containsKey(KEY_FIRST_KILL_NUM)) {
			int first_kill_num = AndroidHelpers.getIntValue(bossKillOpts.get(KEY_FIRST_KILL_NUM));
			if (first_kill_num < bonuses.size()) {
				HashMap<String, Object> bonus_data = bonuses.get(first_kill_num);
				bonusData = (HashMap<String, Object>) bonus_data.get("bonus");
				bonuses.remove(first_kill_num);
			}
			// The key is dropped even when the index is out of range, so the first-kill pick is
			// attempted only once.
			bossKillOpts.remove(KEY_FIRST_KILL_NUM);
		}
		if (bonusData == null) {
			double sum = 0;
			for (HashMap<String, Object> bonus : bonuses) {
				sum += AndroidHelpers.getDoubleValue(bonus.get("weight"));
			}
			if (sum > 0) {
				double rand = Math.random() * sum;
				double offset = 0;
				for (HashMap<String, Object> bonus : bonuses) {
					double weight = AndroidHelpers.getDoubleValue(bonus.get("weight"));
					if (weight > 0) {
						if (rand >= offset && rand < offset + weight) {
							bonusData = (HashMap<String, Object>) bonus.get("bonus");
							break;
						}
						offset += weight;
					}
				}
			}
		}
		// The chosen bonus is granted through the bonus service, each dropped item is logged, and
		// the drop is shown at the kill position via the view's message queue.
		Bonus bonus1 = new Bonus();

		bonus1.load(bonusData, "zombie_kill_bonus");
		final ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(bonus1);
		
	    SoundSystem.playSound(R.raw.click_to_collect_profit);
	    
	    for (BonusDropItem item : drop) {
	        String itemName = item.getDropName() != null ? item.getDropName() : item.getType();
	        LogManager.instance().logEvent("event_random_chest_drop",
	                                       "event", String.valueOf(mEventId),
	                                       "item", itemName,
	                                       "count", String.valueOf(item.getAmount()));
	    }
	    
	    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			
			@Override
			public void run() {
				ServiceLocator.getMap().showBonuses(drop, position1);				
			}
		});
	}

    /**
     * Fills the boss info window with the title, message, boss icon and preview bonus list from
     * the getters below.
     */
    public void showBossInfoWindow() {
        ChestPursuitBossInfoWindow.show(getBossTitle(), getBossMessage(), getVisitorInfoIcon(true), getKillBonusesList());
    }
    
    /**
     * These readers feed the info windows and return 0 when their config section is missing.
     */
    public int getWalkerDrop() {
        HashMap<String, Object> data = (HashMap<String, Object>) mOptions.get(KEY_WALKERS);
        return (data == null) ? 0 : AndroidHelpers.getIntValue(data.get("point_drop"));
    }
    
    public int getWalkerEnergyCost() {
        HashMap<String, Object> data = (HashMap)mOptions.get(KEY_WALKERS);
        return (data == null) ? 0 : AndroidHelpers.getIntValue(data.get("energy"));
    }
    
    public int getBossDrop() {
        HashMap<String, Object> data = (HashMap)mOptions.get(KEY_BOSS);
        return (data == null) ? 0 : AndroidHelpers.getIntValue(data.get("point_drop"));
    }
    
    public int getBossEnergyCost() {
        HashMap<String, Object> data = (HashMap)mOptions.get(KEY_BOSS);
        return (data == null) ? 0 : AndroidHelpers.getIntValue(data.get("energy"));
    }
    
    public String getBossTitle() {
        if(mOptions.containsKey("boss_title"))
            return (String) mOptions.get("boss_title");
        return Game.getStringById(R.string.chest_pursuit_boss_title_default_text);
    }
    
    public String getWalkerTitle() {
        if(mOptions.containsKey("walkers_title"))
            return (String) mOptions.get("walkers_title");
        return Game.getStringById("tourists");
    }
    
    public String getBossMessage() {
        if(mOptions.containsKey("boss_message"))
            return String.format((String) mOptions.get("boss_message"), mOptions.get("points_name"));
        return String.format(Game.getStringById(R.string.chest_pursuit_boss_desc_default_text), mOptions.get("points_name"));
    }
    
    public String getWalkerMessage() {
        String message = mOptions.containsKey("walkers_message") ? (String)mOptions.get("walkers_message") : Game.getStringById("touristsPursuitInfo2");
		return String.format(message, mOptions.get("points_name"));
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList<String> getKillBonusesList() {
        if(mOptions.containsKey(KEY_BOSS))
            return (ArrayList<String>) ((HashMap<String, Object>)mOptions.get(KEY_BOSS)).get(KEY_BONUSES_PREVIEW_LIST);
        return null;
    }
    
    /**
     * Returns pursuit_<style>.png for a non-empty style, for example pursuit_zombie.png, and null
     * when no style is set.
     */
    public String getResourceIcon(){
    	String icon = null;
    	
    	if (mOptions.containsKey(KEY_STYLE) && !mOptions.get(KEY_STYLE).equals("")) {
    		String style = (String) mOptions.get(KEY_STYLE);
    		if (style != null && !style.equals(""))
    			icon = String.format("pursuit_%s.png", style);
    		else
    			icon = DEFAULT_DROP_NAME;
    	}
    	
    	return icon;
    }
    
    /**
     * Builds tourist_<style>.png, with _boss appended for bosses; style zombie gives
     * tourist_zombie_boss.png. Returns null when no style is set.
     */
    public String getVisitorInfoIcon(boolean isBoss) {
    	String iconName = null;
    	
    	if (mOptions.containsKey(KEY_STYLE) && !mOptions.get(KEY_STYLE).equals("")) {
    		
    		String style = (String) mOptions.get(KEY_STYLE);

    		if (isBoss)
    			style = style + "_boss";

    		if (style != null)
    			iconName = String.format("tourist_%s.png",style);
    		else
    			iconName = DEFAULT_VISITOR_INFO_ICON_NAME;
    	}

    	return iconName;
    }
    
    public boolean haveBoss(){
    	if (mOptions.containsKey(KEY_BOSS))
    		return true;
    	return false;
    }

    @Override
    public String iconName() {
        return "events/event_chestpursuit.png";
    }

    /**
     * The type string also prefixes visitor tags and keys this event's entry in the custom social
     * data removed by stop.
     */
    @Override
    public String type() {
        return sEventType;
    }
}
