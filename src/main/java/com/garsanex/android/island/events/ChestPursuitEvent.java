/*
 * Runs a timed island event in which walker creatures and optional bosses spawn at the pier and
 * walk toward the admin building. Tapping them spends energy and may drop pursuit points, which
 * are credited to the player's profile under this event's points key. setStatus drives the
 * lifecycle: status 0 registers event bus listeners, applies configured building discounts and
 * starts spawning, while statuses 1, 2 and 4 restore prices and tear down creatures and executors.
 * Walkers and bosses each use their own single-thread scheduled executor. The boss due time is
 * saved in options as "nextBossTime", so a reload can resume the countdown.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.BoatSprite;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.ac.bossinfo.BossInfoDialog;
import com.garsanex.android.island.ac.bossinfo.ChestPursuitDialog;
import com.garsanex.android.island.building2.ActionFactory;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.HpBarSprite;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Besides the lifecycle, supplies getConditions for condition checks and a set of getters that
 * read the walker and boss sections of options for the info dialogs.
 */
public class ChestPursuitEvent extends EventActionBase implements PersonController.ControllerListener, ConditionalEventHandler
{
	/**
	 * These listeners are kept in fields so that setStatus can unregister the same instances when
	 * the event ends or is re-entered.
	 */
	private EventListener packBoughtListener;
	private EventListener mapLoadedListener;
    private EventListener islandLoadingListener;

	/**
	 * bossExecutor being null is the signal ensureBoss uses to know no boss timer is pending; it
	 * is volatile because it is read from its own scheduled task as well as from game callbacks.
	 */
	private ScheduledThreadPoolExecutor walkerShutdownExecutor;
	private ScheduledThreadPoolExecutor walkerExecutor;
	private volatile ScheduledThreadPoolExecutor bossExecutor;

	/**
	 * Defaults to "simple_points" and is replaced by the options value when the event was created
	 * with its own points id.
	 */
	private String pointsId = "simple_points";
	/**
	 * While false, the next boss tap opens the boss info dialog instead of costing energy; the
	 * flag is persisted as "alreadyShowBossInfo".
	 */
	private boolean bossInfoShown = true;
	
	/**
	 * Creatures currently on the map; their sizes are compared with the configured "count" values
	 * to decide how many more to spawn.
	 */
	private ArrayList<BubbleCreature> walkerList = new ArrayList<>();
	private ArrayList<HpBarSprite> bossWalkerList = new ArrayList<>();
	
	/**
	 * Asset names derived from the "style" option in the constructor.
	 */
	private String walkerBadgeName;
	private String bossBadgeName;
	private String pursuitIconName;
	/**
	 * Mirrors options "walkersClickedCount" so the total survives a reload and can be logged when
	 * the event completes.
	 */
	private int walkersClickedCount;

	/**
	 * When no points_id is configured, registers a new points entry under "simple_points" and
	 * fills in the default localized texts; otherwise it adopts the configured id.
	 */
	public ChestPursuitEvent(int id, HashMap<String, Object> opts)
	{
		super(id, opts);
		
		if(options.get("points_id") == null) {
			int pointsId2 = CommonUtils.toInt(ServiceLocator.getUserProfile().getNewEventId());
            ServiceLocator.getUserProfile().addPoints(pointsId2, pointsId);
			options.put("points_id", pointsId);
			opts.put("points_name", IslandGameController.getLocalizedString("simple_points_name"));
			opts.put("points_name_2", IslandGameController.getLocalizedString("simple_points_name2"));
			opts.put("not_enough_points_alert", IslandGameController.getLocalizedString("cantBuyChestPursuitText"));
			opts.put("slider_window_text", IslandGameController.getLocalizedString("pursuitpointsDesc"));
			opts.put("complete_event_alert", IslandGameController.getLocalizedString("chestpursuitShutdown2"));
			
		}else
			pointsId = (String) options.get("points_id");
		
		// A non-empty style builds the names from it, e.g. "zombie" gives
		// "chestpursuit_walkers_zombie_badge.png", "chestpursuit_walkers_zombie_boss_badge.png"
		// and "pursuit_zombie.png". Without a style, walkers and bosses share the diamond badge.
		if(opts.containsKey("style") && !opts.get("style").equals("")){
			String style = (String) opts.get("style");
			walkerBadgeName = "chestpursuit_walkers_" + style + "_badge.png";
			bossBadgeName = "chestpursuit_walkers_" + style + "_boss_badge.png";
			pursuitIconName = "pursuit_" + style + ".png";
		}else{
			bossBadgeName = "chestpursuit_walkers_diamond_badge.png";
			walkerBadgeName = "chestpursuit_walkers_diamond_badge.png";
			pursuitIconName = "pursuit_diamond.png";
		}
		
		// Restores the count from a previous session, or starts at zero.
		if(opts.containsKey("walkersClickedCount"))
			walkersClickedCount = CommonUtils.toInt(opts.get("walkersClickedCount"));
		else
			walkersClickedCount = 0;
	}

	@Override
	public String getName2()
	{
		return "chestPursuit";
	}

	/**
	 * Status 0 starts the event. Statuses 1 and 2 end it and remove its points. Status 4 ends it
	 * but keeps listening for pack purchases and sends the final logs once.
	 */
	@Override
	public void setStatus(int status) {
        switch (status) {
            case 0:
                // Zombie style needs extra sound effects preloaded before any boss or walker
                // effect plays them.
                if (options.containsKey("style") && options.get("style").equals("zombie")) {
                    SoundManager.loadEffect(R.raw.fireball);
                    SoundManager.loadEffect(R.raw.zombie_cry);
                }

                if (CommonUtils.toBoolean(options.get("alreadyShowBossInfo"))) bossInfoShown = true;
                else bossInfoShown = false;

                // Passing false makes updateBoat show the event's boat skin; true puts back the
                // default "boat.png".
                showBoat(false);

                packBoughtListener = new EventListener("NotifyChestPursuitPackBought") {
                    @Override
                    public void onEvent(Object sender, Object param) {
                        onPackBought(param);
                    }
                };
                // After a map load, the boat skin is reapplied only while the game is not dirty
                // and the tick is zero. If the event info still exists, discounts and spawning are
                // restarted; otherwise the default boat returns.
                mapLoadedListener = new EventListener("NotifyMapLoaded") {
                    @Override
                    public void onEvent(Object sender, Object param) {
                        if (!ServiceLocator.getGameController().isDirty() &&
                                ServiceLocator.getGameController().getTick() == 0)
                            showBoat(false);

                        Object eventInfo = ServiceLocator.getItemRepository().findEventInfo(eventId);
                        if (eventInfo != null) {
                            applyBuildingDiscounts();
                            startEvent6();
                        } else
                            showBoat(true);
                    }
                };
                // Clears spawned creatures and stops all executors before another island loads, so
                // no timer spawns onto the wrong map.
                islandLoadingListener = new EventListener("NotifyIslandLoading") {
                    @Override
                    public void onEvent(Object sender, Object param) {
                        removeWalkers();
                        removeBosses();
                    }
                };
                EventBus.getInstance().addListener(islandLoadingListener);
                EventBus.getInstance().addListener(packBoughtListener);
                EventBus.getInstance().addListener(mapLoadedListener);

                // applyBuildingDiscounts restores any earlier discount first, so calling it again
                // here and on every map load does not compound the price cut.
                applyBuildingDiscounts();
                startEvent6();
                break;
            case 1:
            case 2:
                // Points are removed in this branch, so the pack listener goes too; nothing could
                // be bought with them.
                restoreBuildingPrices();
                EventBus.getInstance().removeListener(packBoughtListener);
                EventBus.getInstance().removeListener(mapLoadedListener);

                ServiceLocator.getUserProfile().removePoints(pointsId);
                finishEvent();
                showBoat(true);
                break;
            // Any earlier pack listener is removed before a new one is added, so repeated status 4
            // calls never credit the same purchase twice.
            case 4:
                if (packBoughtListener != null)
                    EventBus.getInstance().removeListener(packBoughtListener);
                packBoughtListener = new EventListener("NotifyChestPursuitPackBought") {
                    @Override
                    public void onEvent(Object sender, Object param) {
                        onPackBought(param);
                    }
                };
                EventBus.getInstance().addListener(packBoughtListener);

                restoreBuildingPrices();
                finishEvent();

                showBoat(true);

                EventBus.getInstance().notifyListeners("ActionUpdateChestPursuitWindow", null, null);

                // The "logs_sent" flag makes the two total logs go out once, however often status
                // 4 is applied.
                if (!options.containsKey("logs_sent")) {
                    // Reads the persisted values from options rather than the field, falling back
                    // to zero when the keys are missing.
                    int walkersClickedCount = 0;
                    int totalMoney2ForEnergy = 0;
                    if (options.containsKey("walkersClickedCount"))
                        walkersClickedCount = CommonUtils.toInt(options.get("walkersClickedCount"));
                    if (options.containsKey("totalMoney2ForEnergy"))
                        totalMoney2ForEnergy = CommonUtils.toInt(options.get("totalMoney2ForEnergy"));
                    EventLogger.getInstance().logEvent("event_chestpursuit_total_walkers_clicked", "count", Integer.valueOf(walkersClickedCount), "points_id", pointsId);
                    EventLogger.getInstance().logEvent("event_chestpursuit_total_money2_for_energybar_refilling", "count", Integer.valueOf(totalMoney2ForEnergy), "points_id", pointsId);

                    options.put("logs_sent", true);
                }
                break;
        }
	}

	@Override
	public String getIconPath()
	{
		return "events/event_chestpursuit.png";
	}

	@Override
	public void refresh()
	{
        // Passes the remaining time in seconds, e.g. end time 1000 and a clock of 940000 ms give
        // 1000 - 940 = 60.
        ChestPursuitDialog.show(eventManager.getEventInfo(eventId).getEndTime() - System.currentTimeMillis() / 1000L, options, eventId);
	}

	/**
	 * Only packs tagged with this event's points_id are recorded, so purchases from other pursuit
	 * events are ignored; "liberty" packs also bump an achievement counter.
	 */
	public void onPackBought(Object param)
	{
		HashMap<String, Object> packInfo = (HashMap<String, Object>)param;
		//check current points, packs
		if(packInfo.containsKey("points_id") && ((String)packInfo.get("points_id")).equals(pointsId)) {
			addBoughtChest(CommonUtils.toInt(packInfo.get("id")));
			if(packInfo.containsKey("style") && ((String)packInfo.get("style")).equals("liberty")) {
                AchievementManager.getInstance().increaseCounter(1, "count_chests_of_liberty");
            }
		}
	}

	private void addBoughtChest(int id)
	{
		// Creates the "bought" list on the first purchase, appends the pack id and notifies the
		// chest pursuit window with the updated options.
		ArrayList<Integer> bought = (ArrayList<Integer>) options.get("bought");
		if(bought == null)
			bought = new ArrayList<>();
		bought.add(id);
		options.put("bought", bought);
		EventBus.getInstance().notifyListeners("ActionUpdateChestPursuitWindow", null, options);
	}

	@Override
	public Object getConditions()
	{
		ArrayList<Object> retval = new ArrayList<>();
		
		HashMap<String, Object> cond = new HashMap<>();
		// The default points id is reported under the key "pursuitPoints"; any other id is
		// reported under its own name. The result is a one-element list.
		cond.put(pointsId.equals("simple_points") ? "pursuitPoints" : pointsId, ServiceLocator.getUserProfile().getPoints(pointsId));
		cond.put("chestsBought", (ArrayList<Integer>) options.get("bought"));

		retval.add(cond);
		return retval;
	}
	
	private void applyBuildingDiscounts()
	{
		ArrayList<HashMap<String, Object>> buildings;
		
		// A "buildings" entry of the wrong type makes the cast fail, and the method returns
		// without changing any price.
		try{
			buildings = (ArrayList<HashMap<String, Object>>) options.get("buildings");
		}
		catch (Exception e) {
			return;
		}
		
		for(HashMap<String, Object> buildData : buildings)
		{
			String buildName = (String)buildData.get("name");
			HashMap<String, Object> params = ServiceLocator.getKeyValueStore().getBuildingConfig(buildName);
			if(params == null)
				continue;
			
			// A building still carrying a discount is reset to its original price first, so the
			// new percentage applies to the undiscounted price.
			if(params.containsKey("discount"))
				restoreBuildingPrice(buildName);
			
			// The discount may arrive as a String or an Integer; any other type leaves it at 0,
			// and values above 100 skip the building.
			int discount = 0;
			Object obj = buildData.get("discount");
			if(obj instanceof String)
				discount = Integer.parseInt((String)obj);
			else if(obj instanceof Integer)
				discount = CommonUtils.toInt(obj);
			
			if(discount > 100)
				continue;
			
			Integer m1 = CommonUtils.toInt(params.get("money1"));
			Integer m2 = CommonUtils.toInt(params.get("money2"));
			int priceType = 1;
			
			// money1 wins when it is non-zero; otherwise money2 is discounted. E.g. money1 200
			// with discount 25 gives round(200 × 0.75) = 150, and origPrice keeps 200.
			if (m1 != null && m1 != 0){
				int newPrice = (int)Math.round(m1.floatValue() * (1.0 - discount / 100.0));
				params.put("origPrice", m1);
				params.put("money1", newPrice);
			}
			else if (m2 != null)
			{
				priceType = 2;
				int newPrice = (int)Math.round(m2.floatValue() * (1.0 - discount / 100.0));
				params.put("origPrice", m2);
				params.put("money2", newPrice);
			}else
				continue;
			
			// priceType records which currency field was changed so restoreBuildingPrice writes
			// origPrice back to the same field.
			params.put("priceType", priceType);
			params.put("discount", discount);
		}
	}
	
	private void restoreBuildingPrices()
	{
		ArrayList<HashMap<String, Object>> buildings;
		
		try{
			buildings = (ArrayList<HashMap<String, Object>>) options.get("buildings");
		} catch (Exception e) {
			return;
		}

        for (HashMap<String, Object> buildData : buildings) {
            String buildName = (String) buildData.get("name");
            restoreBuildingPrice(buildName);
        }
    }
	
	/**
	 * Does nothing for unknown buildings or those without origPrice. The discount keys are removed
	 * afterwards, so the config looks undiscounted to the next applyBuildingDiscounts.
	 */
	private void restoreBuildingPrice(String buildName)
	{
		HashMap<String, Object> params = ServiceLocator.getKeyValueStore().getBuildingConfig(buildName);
		if (params==null) return;
		
		Integer origPrice = CommonUtils.toInt(params.get("origPrice"));
		if (origPrice == null)
			return;
		else
		{
			Integer m1 = CommonUtils.toInt(params.get("money1"));
			Integer priceType = CommonUtils.toInt(params.get("priceType"));
			
			// Without a stored priceType, the currency is inferred the same way
			// applyBuildingDiscounts chose it: a non-zero money1 means money1.
			if(priceType != null)
			{
				if(priceType == 1)
					params.put("money1", origPrice);
				else
					params.put("money2", origPrice);
			}else {
				if (m1 != null && m1 != 0)
					params.put("money1", origPrice);
				else
					params.put("money2", origPrice);
			}
			params.remove("origPrice");
			params.remove("discount");
			params.remove("priceType");
		}
	}
	
	public void onWalkerRemoved()
	{
		// Once the last walker is gone, a fresh batch is scheduled through ensureWalkers.
		if(walkerList.size() == 0)
			ensureWalkers();
		
		if(bossWalkerList.size() == 0)
			;
	}
	
	/**
	 * shutdownNow cancels pending spawn tasks. walkerExecutor and bossExecutor are set to null so
	 * that ensureBoss and scheduleWalkers create fresh ones later.
	 */
	private void stopExecutors()
	{
		if (walkerShutdownExecutor != null) {
			try {
				walkerShutdownExecutor.shutdownNow();
			} catch (Exception ignored) {
			}
		}
		
		if(walkerExecutor != null){
			try{
				walkerExecutor.shutdownNow();
			}catch(Exception ignored){}
			
			walkerExecutor = null;
		}
		if(bossExecutor != null){
			try{
				bossExecutor.shutdownNow();
			}catch(Exception e){
				e.printStackTrace();
			}
			bossExecutor = null;
		}
	}
	
	private void scheduleWalkers(int count)
	{
		// Any pending batch is cancelled before the new one is scheduled.
		if (walkerExecutor != null){
			try{
				walkerExecutor.shutdownNow();
			}catch (Exception e){
                e.printStackTrace();
            }
		}
		
		walkerExecutor = new ScheduledThreadPoolExecutor(1);
		// Tasks are spaced 6 s apart: a count of 3 fires at 0, 6 and 12 s. A count of zero or less
		// schedules nothing.
		for(int i = 0; i < count; i++) {
			// one walker every 6 seconds
			walkerExecutor.schedule (new Runnable() {
				@Override
				public void run() {
					// Each task re-checks that the game is not dirty and the tick is zero at fire
					// time, since conditions may have changed since scheduling.
					if (ServiceLocator.getGameController().isDirty()||ServiceLocator.getGameController().getTick() !=0 )
						return;
					org.cocos2d.h.c.h().f().a(new Runnable() {
						@Override
						public void run() {
							// canSpawnWalker is checked again when the spawn actually runs, so the
							// configured walker count still limits the batch.
							if(canSpawnWalker())	
							 spawnWalker();
						}
					});
				}
			}, i * 6000, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Schedules only when ensureBoss has created bossExecutor. "nextBossTime" is saved as an
	 * absolute second, e.g. now 5000 s with interval 300 stores 5300, so a reload can resume the
	 * remaining wait.
	 */
	private void scheduleBoss(int interval)
	{
		if(bossExecutor != null){
			options.put("nextBossTime", new Double(System.currentTimeMillis() / 1000 + interval));
			bossExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					org.cocos2d.h.c.h().f().a(new Runnable() {
						@Override
						public void run() {
							// The pending time is cleared first, so a later ensureBoss uses the
							// configured interval instead of an expired timestamp.
							options.remove("nextBossTime");
							HashMap<String, Object> boss = (HashMap<String, Object>)options.get("boss");
							
							boolean spawn = false;
							if(boss != null){
								// "probability" is a string in the boss options, e.g. "0.25"
								// spawns on roughly a quarter of the rolls. Without boss options
								// no boss spawns and the timer is simply rescheduled.
								Float probability = Float.valueOf ((String)boss.get("probability"));
								spawn = (float) Math.random() <= probability;
							}
							if(spawn)
								ChestPursuitEvent.this.spawnBoss();
							else 
								rescheduleBoss(false);
						}
					});
				}
			}, interval, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Each walker is removed from the person controller before the list is cleared, and spawning
	 * timers stop with it.
	 */
	private void removeWalkers()
	{
		PersonController pc = ServiceLocator.getMapController().getPersonController();
		for(BubbleCreature creature : walkerList){
            pc.removeSpawned(creature);
        }
		
		walkerList.clear();
		stopExecutors();
	}

	private void removeBosses()
	{
		PersonController pc = ServiceLocator.getMapController().getPersonController();
		
		for(HpBarSprite boss : bossWalkerList)
            pc.removeSpawned(boss);
		
		bossWalkerList.clear();
		
		stopExecutors();
	}

	/**
	 * Walkers are started before the boss timer; both helpers bail out on their own when the game
	 * state does not allow spawning.
	 */
	private void startEvent6()
	{
        SoundManager.loadEffect(R.raw.olympic_sound);

        ServiceLocator.getGameController().setHealth(2);

        ensureWalkers();
        ensureBoss();
    }

	private void finishEvent()
	{
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        // The pier badge is cleared with null arguments before the creatures are removed.
        BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
		if(pier != null)
			pier.addPierBadge((String)null, (ArrivalListener)null);

        stopExecutors();
		removeWalkers();
		removeBosses();
		
		ServiceLocator.getGameController().setCoins(2);
		
		// Drops any saved "chestPursuit" state from the social persistent map so it is not
		// restored after the event ends.
		HashMap<String, Object> persistentMap = ServiceLocator.getSocialService().getPersistentMap();
		if(persistentMap != null)
			persistentMap.remove("chestPursuit");
	}
	
	/**
	 * Needs the pier as spawn source and the admin building as destination. The boss model is
	 * picked by weight from the "boss" types, its hp is rolled from the boss hp range, and the
	 * next boss is always rescheduled, whether or not this one spawns.
	 */
	private void spawnBoss()
	{
		final ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        final BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
		final Building admin = buildings.findById("admin");

        if(pier != null) {
			final int model = pickRandomBossModel("boss");
			final PersonController personController = ServiceLocator.getMapController().getPersonController();
			final HpBarSprite.HpBarListener hpBarListener = new HpBarSprite.HpBarListener() {
				@Override
				public void onHpBarFull(final HpBarSprite sprite)
				{
					// When the hp bar fills, the boss is reset and, for styled events, may drop
					// points and a kill bonus. Then it leaves the boss list and ensureBoss
					// considers a replacement.
					org.cocos2d.a.c.d bossStateRestore = org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
						@Override
						public void a() {
							sprite.updateHpBar(null, true);
							
							if(options.containsKey("style") && !options.get("style").equals("")) {
								HashMap<String, Object> bossOpts = (HashMap<String, Object>)options.get("boss");
								// The boss "chance" string sets the drop odds, e.g. "0.3" drops
								// points when nextDouble() returns below 0.3.
								double point_drop_chance = Double.valueOf((String)bossOpts.get("chance"));
								double point_drop_random = new Random().nextDouble();
								
								if( point_drop_random < point_drop_chance){
									
									// The drop point is the sprite position offset by half its
									// content size, e.g. position (100, 50) with size (40, 60)
									// gives (120, 80).
									org.cocos2d.m.d pos = sprite.getPosition();
									org.cocos2d.m.f bossSpriteSize = sprite.getSprite().getContentSize();
									org.cocos2d.m.d point = org.cocos2d.m.d.c(pos.a + bossSpriteSize.a / 2,pos.b + bossSpriteSize.b /2);
								
									int point_drop_count = Integer.parseInt(String.valueOf(bossOpts.get("point_drop")));
									
									ServiceLocator.getMapController().spawnDrop(point_drop_count, point, pursuitIconName);
									
									ServiceLocator.getUserProfile().addPoints(point_drop_count, pointsId);
									// Kill bonuses are rolled only when the point drop roll
									// succeeds.
									onBossKilled(pos);
								}
								
								String style = (String)options.get("style");
	                            AchievementManager.getInstance().increaseCounter(1, "count_" + style + "_boss_clicked");
							}

							sprite.setBubbleImage((String) null);
							bossWalkerList.remove(sprite);
							ensureBoss();
						}
					});
					personController.runEffectAction(sprite, bossStateRestore);
				}

				@Override
				public void onHpBarEmpty(final HpBarSprite sprite)
				{
					// Sets the next hp bar state once the chosen effect sequence finishes.
					org.cocos2d.a.c.d setNextState = org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
						@Override
						public void a() {
							sprite.updateHpBar(null, true);
						}
					});
					
					org.cocos2d.a.a.a_2 effectSequence;
					
					// The boss effect comes from options "effects"."boss". A missing section or an
					// unknown name falls back to the same sequence as "firebt".
					if(options.containsKey("effects")) {
						HashMap<String, String> fxOpts = (HashMap<String, String>) options.get("effects");
						String type = String.valueOf(fxOpts.get("boss"));
                        if (type.equals("firebt")) {
                            effectSequence = ActionFactory.c(sprite, setNextState);
                        } else if (type.equals("flower")) {
                            effectSequence = ActionFactory.b(sprite, setNextState);
                        } else if (type.equals("snow")) {
                            effectSequence = ActionFactory.d(sprite, setNextState);
                        } else if (type.equals("zombie_kill")) {
                            effectSequence = ActionFactory.a(sprite, setNextState);
                        } else if (type.equals("shine")) {
                            effectSequence = ActionFactory.b(sprite, setNextState);
                        } else {
                            effectSequence = ActionFactory.c(sprite, setNextState);
                        }
					} else{
						effectSequence = ActionFactory.c(sprite, setNextState);
					}

					sprite.getSprite().runAction(effectSequence);
				}
			};
			// The hp roll from getBossHp is passed to isMaleModel as given.
			final HpBarSprite boss = new HpBarSprite(pier.getGrid(), ScreenConstants.MEDIUM_SIZE, false, model, hpBarListener);
			boss.isMaleModel(getBossHp());

			// Looks for free tiles between the pier and the admin building; a null path means no
			// route, and the boss timer is rescheduled.
			TileSelection path = pier.getGrid().findFreeTiles(pier, admin, 1);

			if(path != null) {
				boss.setTileSelection(path);
				// Only a boss whose chance roll passes is added; otherwise it is logged and
				// discarded, and the boss timer is rescheduled.
				if (boss.rollChance(0.1f)) {
					boss.setBubbleImage(bossBadgeName);
					String style = "";
					if (options.containsKey("style"))
						style = (String) options.get("style");
					// Zombie and halloween styles share the "chestPursuit_zombie" state; every
					// other style uses "chestPursuit_default".
					boss.setState("chestPursuit" + ((style.equals("zombie") || style.equals("halloween")) ? "_zombie" : "_default"));
					// onArrive forwards to onBossTapped. onLeave drops the boss from both the list
					// and the controller, then lets ensureBoss schedule a replacement.
					boss.setArrivalListener(new ArrivalListener() {
						@Override
						public void onArrive() {
							ChestPursuitEvent.this.onBossTapped(boss);
						}

						@Override
						public void onLeave() {
							bossWalkerList.remove(boss);
							personController.removeSpawned(boss);
							ChestPursuitEvent.this.ensureBoss();
						}
					});
					personController.addVisitor(boss);
					bossWalkerList.add(boss);
					// Keeps the timer running while the boss count is still below the configured
					// count.
					rescheduleBoss(true);
				} else {
					Log.e(getClass().getName(), "could not add walker!");
					rescheduleBoss(false);
				}
			} else
				rescheduleBoss(false);
		}
	}

	/**
	 * Same spawn path as spawnBoss, but walkers have no hp bar and are not rescheduled on failure;
	 * a failed spawn only logs.
	 */
	private void spawnWalker() 
	{
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
        final Building admin = buildings.findById("admin");

		if(pier != null) {
			final int model = pickRandomBossModel("walkers");
			final BubbleCreature walker = new BubbleCreature(pier.getGrid(), ScreenConstants.MEDIUM_SIZE, false, model);
			TileSelection path = pier.getGrid().findFreeTiles(pier, admin, 1);
			if(path != null) {
				walker.setPath(path);
				if (walker.update(0.1f)) {
					walker.setBubbleImage(walkerBadgeName);
					String style = "";
					if (options.containsKey("style"))
						style = (String) options.get("style");
					walker.setText("chestPursuit" + ((style.equals("zombie") || style.equals("halloween")) ? "_zombie" : "_default"));
					final PersonController personController = ServiceLocator.getMapController().getPersonController();
					// onArrive forwards to onWalkerTapped; onLeave removes the walker and may
					// trigger a new batch through onWalkerRemoved.
					walker.setListener(new ArrivalListener() {
						@Override
						public void onArrive() {
							ChestPursuitEvent.this.onWalkerTapped(walker);
						}

						@Override
						public void onLeave() {
							walkerList.remove(walker);
							personController.removeSpawned(walker);
							ChestPursuitEvent.this.onWalkerRemoved();
						}
					});
					personController.addVisitor(walker);
					walkerList.add(walker);
				} else
					Log.e(getClass().getName(), "could not add walker!");
			}
		}
	}
	
	private boolean canSpawnWalker() 
	{
		// Reads the configured walker "count" and allows a spawn while the tracked list holds no
		// more walkers than that count.
		HashMap<String, Object> walkers = (HashMap<String, Object>)options.get("walkers");
		int count = CommonUtils.toInt(walkers.get("count"));
		if(walkerList.size() <= count)
			return true;
		
		return false;
	}

	private void onWalkerTapped(final BubbleCreature walker)
	{
		// Charges the walker energy first. If spendEnergy returns false, the not-enough-energy
		// window is shown and the walker stays untouched.
		final HashMap<String, Object> options2 = (HashMap<String, Object>)options.get("walkers");
		int energy = CommonUtils.toInt(options2.get("energy"));
		if(!ServiceLocator.getUserProfile().spendEnergy(-energy)){		
			WindowUtils.showNotEnoughEnergy();
			return;
		}
		final PersonController pc = ServiceLocator.getMapController().getPersonController();
		
		// The effect name comes from options "effects"."npc"; without an effects section an empty
		// name is passed.
		String effect = "";
		if(options.containsKey("effects")) {
			HashMap<String, String> fxOpts = (HashMap<String, String>) options.get("effects");
			effect = String.valueOf(fxOpts.get("npc"));
		}
		pc.runEffect(walker, org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
			@Override
			public void a() {
				walker.setBubbleImage(null);
                final HashMap<String, Object> options2 = (HashMap<String, Object>)options.get("walkers");
                double point_drop_chance = Double.valueOf((String)options2.get("chance"));
                double point_drop_random = new Random().nextDouble();
				
				
				// The click counter rises only on a successful drop roll and is written to options
				// so the final logs see it.
				if( point_drop_random < point_drop_chance){
					org.cocos2d.m.d pos = walker.getPosition();
					org.cocos2d.m.f bossSpriteSize = walker.getSprite().getContentSize();
					org.cocos2d.m.d point = org.cocos2d.m.d.c(pos.a + bossSpriteSize.a / 2,pos.b + bossSpriteSize.b /2);
				
					int point_drop_count = Integer.parseInt(String.valueOf(options2.get("point_drop")));

					ServiceLocator.getMapController().spawnDrop(point_drop_count, point, pursuitIconName);
					ServiceLocator.getUserProfile().addPoints(point_drop_count, pointsId);
					walkersClickedCount++;
					options.put("walkersClickedCount", walkersClickedCount);
				}
					
				// Removed from tracking after the effect; when the list empties, a new batch is
				// scheduled.
				walkerList.remove(walker);
				onWalkerRemoved();
			}
		}), effect);
	}

	private void onBossTapped(HpBarSprite boss)
	{
		// The very first boss tap only shows the info dialog and costs nothing; the flag is
		// persisted so this happens once per event.
		if(!bossInfoShown){
			bossInfoShown = true;
			options.put("alreadyShowBossInfo", true);
			showBossDialog();
			return;
		}

		HashMap<String, Object> bossOpts = (HashMap<String, Object>) options.get("boss");
		int energy = CommonUtils.toInt(bossOpts.get("energy"));

		if (!ServiceLocator.getUserProfile().spendEnergy(-energy)) {
			WindowUtils.showNotEnoughEnergy();
			return;
		}
		
		// Each paid tap takes hp from the boss.
		boss.onHpLost(false);
	}

	private void ensureWalkers()
	{
		// Walkers are not scheduled while the game is dirty.
		if(ServiceLocator.getGameController().isDirty())
			return;
		
		startWalkerSpawning();
	}

	private void ensureBoss()
	{
		// Spawning needs a clean game at tick zero and a "boss" section. A non-null bossExecutor
		// means a timer is already pending, so no second one is started.
		if(ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick() != 0)
			return;
		
		if(!options.containsKey("boss"))
			return;
		
		HashMap<String, Object> bossOpts = (HashMap<String, Object>)options.get("boss");
		int bossCount = CommonUtils.toInt(bossOpts.get("count")) - bossWalkerList.size();
		if(bossExecutor == null) {

            if (bossCount > 0){
			int interval = 0;
			// A saved "nextBossTime" resumes the countdown, e.g. 5300 at now 5200 waits 100 s, and
			// a time already past is clamped to 0 so the roll fires at once.
			if(options.containsKey("nextBossTime")){
				double secondsLeft = CommonUtils.toDouble(options.get("nextBossTime")) - System.currentTimeMillis () / 1000;
				Log.v("stamp",String.valueOf(secondsLeft));
				interval = (int) secondsLeft;
				if( interval <0 )
					interval = 0;
			}else {
				interval = CommonUtils.toInt(bossOpts.get("interval"));
			}
			
			bossExecutor = new ScheduledThreadPoolExecutor(1);
			scheduleBoss(interval);
		}
        }
	}

    private void startWalkerSpawning()
	{
		// Walkers are scheduled only at tick zero, and only to fill the gap, e.g. a count of 5
		// with 2 on the map schedules 3.
		int bornTime = ServiceLocator.getGameController().getTick();
		if(bornTime == 0)
			scheduleWalkers(CommonUtils.toInt(((HashMap<String, Object>)options.get("walkers")).get("count")) - walkerList.size());
	}
	
	
	// picks a model from the "types" list of the given options section, weighted by probability
	private int pickRandomBossModel(String style)
	{
		// Returns -1 when the section or its "types" list is missing.
		int model = -1;

		if(options.get(style) != null && ((HashMap<String, Object>)options.get(style)).containsKey("types")){
			ArrayList<HashMap<String, Object>> possibleModels = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)options.get(style)).get("types");
	
			ArrayList<Integer> goodCandidates = new ArrayList<>();
			int bestCandidate = 0;
			float bestCandidateProb = 0;
			float bossChanceDiff = 1;
	
			// Each type gets its own random draw; a type qualifies when the draw falls below its
			// probability, and the type with the smallest margin wins, ties collected together.
			// E.g. probabilities 0.5 and 0.2 with draws 0.3 and 0.15 give margins 0.2 and 0.05, so
			// the second type wins.
			for(int idx =0; idx< possibleModels.size(); idx++) {
	
				float probability = CommonUtils.toFloat(possibleModels.get(idx).get("probability"));
				float chance = (float) Math.random();
	
				if (chance < probability) {
					float diff = probability - chance;
					if(diff < bossChanceDiff ){ 
						goodCandidates.clear();
						goodCandidates.add(CommonUtils.toInt(idx));
						bossChanceDiff = diff;
					}
					else if( diff == bossChanceDiff )
						goodCandidates.add(idx);
				}
	
				// Also tracks the type with the highest probability as a fallback for when no draw
				// qualifies; with all probabilities zero that is index 0.
				if(probability > bestCandidateProb){ 
					bestCandidate = idx;
					bestCandidateProb = probability;
				}
			}
			// Picks uniformly among the tied winners, or uses the fallback type, and returns its
			// "model" value.
			model = CommonUtils.toInt(possibleModels.get(goodCandidates.size() > 0 ? goodCandidates.get(new Random().nextInt(goodCandidates.size())) : bestCandidate ).get("model"));
		}
		
		return model;
	}

	private int getBossCount()
	{
		HashMap<String, Object> bossOpt = (HashMap<String, Object>) options.get("boss");
		return CommonUtils.toInt(bossOpt.get("count"));
	}
	
	private void rescheduleBoss(boolean immediately)
	{
		// Bosses still missing from the configured count decide whether the timer continues with
		// the configured interval. When none are missing, the executor is shut down and set to
		// null so ensureBoss can start a new one later.
		int bossCount = getBossCount() - bossWalkerList.size();
		if(bossCount > 0){
			HashMap<String, Object> bossOpts = (HashMap<String, Object>)options.get("boss");
			int interval = CommonUtils.toInt(bossOpts.get("interval"));
			scheduleBoss(interval);
		}
		else {
			try {
				bossExecutor.shutdownNow();
			} catch(Exception e){
				e.printStackTrace();
			}
			bossExecutor = null;
		}
	}
	
	public int getBossHp()
	{
		final HashMap<String, Object> bossInfo = (HashMap<String, Object>)options.get("boss");
		// Reads the bounds from the boss section; this is called once per spawned boss.
		int min = CommonUtils.toInt(bossInfo.get("hp_min"));
		int max = CommonUtils.toInt(bossInfo.get("hp_max"));
		
		Random generator = new Random();
		// nextInt needs a positive bound, so hp_max must not be below hp_min. The result lies
		// in [hp_min, hp_max]. For example, min 3 and max 6 give 3, 4, 5 or 6.
		return generator.nextInt(max - min + 1) + min;
	}
	
	/**
	 * false shows the event skin from options "boat"; true restores "boat.png". The listener set
	 * here replaces any earlier boat arrival listener with one that does nothing.
	 */
	private void updateBoat(boolean showBoat)
	{
		String skin = (String) options.get("boat");

        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
		if(pier != null){
			BoatSprite boat = pier.getTutorialHelper();
			if(boat != null){
				if(!showBoat)
					boat.enterWithSkin(skin);
				else
					boat.enterWithSkin("boat.png");

				boat.setArrivalListener(new ArrivalListener() {
					@Override
					public void onArrive()
					{
					}

					@Override
					public void onLeave()
					{
					}
				});
			}
		}	
	}
	
	private void showBoat(boolean showBoat)
	{
		// The boat is touched only when the event configures a non-empty "boat" skin.
		if(options.containsKey("boat") && !options.get("boat").equals("")){
			updateBoat(showBoat);
		}
	}

	/*
		metaEvent {
			bonuses {
				[#1] {
					bonus { ... },
					weight : 2,	#probability is 2
				}
				[#2] {}
			}
		}
	 */
	private void onBossKilled(final org.cocos2d.m.d spawnPoint)
	{
		// A configured "first_kill_bonus_num" awards that bonus once; it is removed from the list
		// and its key deleted, so later kills use the weighted roll over the remaining bonuses.
		HashMap<String, Object> metaEvent = (HashMap<String, Object>)((HashMap<String, Object>)options.get("boss")).get("kill_opts");
		
		ArrayList<HashMap<String, Object>> opts = (ArrayList<HashMap<String, Object>>) metaEvent.get("bonuses");
		
		HashMap<String, Object> bonusMap = null;
		if(metaEvent.containsKey("first_kill_bonus_num")){
			int bonusNum = CommonUtils.toInt(metaEvent.get("first_kill_bonus_num"));
			if(bonusNum < opts.size()){
				bonusMap = (HashMap<String, Object>) opts.get(bonusNum).get("bonus");
				opts.remove(bonusNum);
			}
			metaEvent.remove("first_kill_bonus_num");
		}
		
		if(bonusMap == null){
			
			// Weighted pick over cumulative ranges: weights 2 and 1 give a sum of 3, and a roll of
			// 2.4 misses [0, 2) and lands in [2, 3), choosing the second bonus. With a sum of zero
			// no bonus is chosen.
			double sum = 0;
			for(HashMap<String, Object> bonus : opts)
				sum += CommonUtils.toDouble(bonus.get("weight"));
			if(sum>0) {
				double random = Math.random()*sum;
				double pos = 0.0;
			
				for (HashMap<String, Object> bonus : opts) {
				
					double weight = CommonUtils.toDouble(bonus.get("weight"));
					
					if (weight <= 0.0)
						continue;
				
					if (pos <= random && random < pos+weight) {
						bonusMap = (HashMap<String, Object>) bonus.get("bonus");
					break;
				}		
					pos += weight;			
			}
			}
		}

		BonusTable bt = new BonusTable();
		bt.fillFromMap(bonusMap, "zombie_kill_bonus");
		
		// Each rolled reward is logged with its drop name, or its type when no drop name is set,
		// before the drops are posted to appear at the kill point.
		final ArrayList<RewardItem> bonuses = ServiceLocator.getServerStore().rollBonus(bt);
		SoundManager.playEffect(R.raw.click_to_collect_profit);

        for (final RewardItem item : bonuses) {
            String dropNameType = item.getDropName() != null ? item.getDropName() : item.getType();
            String eventId2 = String.valueOf(eventId);

            String amount = String.valueOf(item.getAmount());
            EventLogger.getInstance().logEvent("event_random_chest_drop", "event", eventId2, "item", dropNameType, "count", amount);
        }

        org.cocos2d.h.c.h().f().post(new Runnable() {
			@Override
			public void run() {
                ServiceLocator.getMapController().spawnDrops(bonuses, spawnPoint);
			}
		});
	}
	
	public void showBossDialog()
	{
        // Fills the dialog from the boss getters below; the icon is the boss variant of the
        // tourist icon.
        BossInfoDialog.show(getBossTitle(), getBossMessage(), getTouristIcon(true), getBossList());
	}

	/**
	 * This and the next three getters return 0 when their options section is missing.
	 */
	public int getWalkerPointDrop()
	{
		HashMap<String, Object> walkerInfo = (HashMap<String, Object>)options.get("walkers");
		if(walkerInfo != null )
			return CommonUtils.toInt(walkerInfo.get("point_drop"));
		return 0;
	}

    public int getWalkerEnergy()
	{
		HashMap<String, Object> walkerInfo = (HashMap<String, Object>)options.get("walkers");
		if (walkerInfo != null)
			return CommonUtils.toInt(walkerInfo.get("energy"));
        return 0;
    }

    public int getBossPointDrop()
	{
		HashMap<String, Object> bossInfo = (HashMap<String, Object>)options.get("boss");
		if (bossInfo != null)
			return CommonUtils.toInt(bossInfo.get("point_drop"));
        return 0;
    }

    public int getBossEnergy()
	{
		HashMap<String, Object> bossInfo = (HashMap<String, Object>)options.get("boss");
		if (bossInfo != null)
			return CommonUtils.toInt(bossInfo.get("energy"));

        return 0;
    }

	public String getBossTitle()
	{
		// Uses the configured title, otherwise a localized default.
		return options.containsKey("boss_title") ? (String) options.get("boss_title") : IslandGameController.getLocalizedStringById(R.string.chest_pursuit_boss_title_default_text);
	}

	public String getWalkersTitle()
	{
		return options.containsKey("walkers_title")?(String) options.get("walkers_title") : IslandGameController.getLocalizedString("tourists");
	}

	public String getBossMessage()
	{
		// Both the configured and the default message are format strings filled with
		// "points_name".
		return options.containsKey("boss_message")?String.format((String) options.get("boss_message"), options.get("points_name")):String.format(IslandGameController.getLocalizedStringById(R.string.chest_pursuit_boss_desc_default_text), options.get("points_name"));
	}

	public String getWalkersMessage()
	{
		return String.format(options.containsKey("walkers_message") ? (String) options.get("walkers_message") : IslandGameController.getLocalizedString("touristsPursuitInfo2"), options.get("points_name"));
	}
	
	public ArrayList<String> getBossList()
	{
		// Returns null when the event has no boss section.
		return options.containsKey("boss") ?(ArrayList<String>)( (HashMap<String, Object>)options.get("boss") ).get("list") : null;
	}

	/**
	 * Returns null for a missing or empty style; otherwise "pursuit_<style>.png", e.g. "zombie"
	 * gives "pursuit_zombie.png".
	 */
	public String getPursuitIcon()
	{
		if(!options.containsKey("style") || options.get("style").equals(""))
			return null;
		
		String style = (String)options.get("style");
		return (style != null && !style.equals("")) ? String.format("pursuit_%s.png", style) : "pursuit_diamond.png";
	}

	/**
	 * The boss variant appends "_boss", e.g. style "zombie" gives "tourist_zombie_boss.png"; a
	 * missing or empty style gives null.
	 */
	public String getTouristIcon(boolean boss)
	{
		if(!options.containsKey("style") || options.get("style").equals(""))
			return null;

		String style = (String)options.get("style");
		if(boss)
			style = style + "_boss";
		
		return style != null ? String.format("tourist_%s.png", style) : "tourist_diamond.png";
	}

	public boolean hasBoss()
	{
		return options.containsKey("boss");
	}
}
