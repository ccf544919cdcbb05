/*
 * Runs a timed event that watches the expeditions-sent counter and rewards the player once an
 * expedition is sent after the event becomes active. Activating it (status 0) stores the current
 * counter as a baseline, starts a one-second polling task and subscribes to map-loaded and
 * island-loading notifications. It may also place one badge-carrying walker on the map, which
 * opens the event window when it arrives. Each poll compares the live counter with the baseline;
 * once the counter has grown, the task removes the event through the item repository and hands out
 * a reward. Statuses 1 and 2 stop polling and remove the walkers.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.expedition.ExpeditionDialog2;
import com.garsanex.android.island.expedition.XmasBossAccentWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AccentExpeditionEvent extends EventActionBase implements EventHandler
{
	/**
	 * Saved in options under "windowIsShow", so the first-time window is not shown again after the
	 * event is rebuilt from saved options.
	 */
	private boolean windowShown ;
	private ScheduledThreadPoolExecutor scheduler;
    private EventListener islandLoadingObserver;
	private EventListener mapLoadedObserver;
	private int expeditionsSent;
    private int startCount;
	private String badge;
	private int walkerModel;
	/**
	 * Walkers currently on the map; checkStart keeps at most one.
	 */
	private ArrayList<BubbleCreature> walkers;

	public AccentExpeditionEvent(int eventId, HashMap<String, Object> options)
	{
		super(eventId, options);
		
		// Restores the flag saved by showWindow; without the key it stays false.
		if (options.containsKey("windowIsShow"))
		{
			windowShown = CommonUtils.toBoolean(this.options.get("windowIsShow"));
		}

		if (options.containsKey("walker_badge"))
		{
			badge = (String)options.get("walker_badge");
		}
		else
		{
			badge = "badge_accent_walker.png";
		}

		if (options.containsKey("walker_model"))
		{
			walkerModel = CommonUtils.toInt(options.get("walker_model"));
		}
		else
		{
			walkerModel = 7;
		}
		walkers = new ArrayList<BubbleCreature>();
	}
	
	@Override
	public String getName2() 
	{
		return "accentExpedition";
	}
	
	@Override
	public void setStatus(int status) 
	{
		// Status 0 activates the event, 1 and 2 tear it down, and any other value is ignored.
		if (status == 0) {
			startScheduler();
            mapLoadedObserver = new EventListener("NotifyMapLoaded"){
                @Override
                public void onEvent(Object sender, Object param) {
                    // getItemById only finds events whose status is 0, so a map reload respawns
                    // the walker only while this event is still active.
                    GameEvent event = (GameEvent) ServiceLocator.getItemRepository().getItemById(eventId);
                    if(event != null)
                      checkStart();
                }
            };
			EventBus.getInstance().addListener(mapLoadedObserver);

            islandLoadingObserver = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                     removeWalkers();
                }
            };
            EventBus.getInstance().addListener(islandLoadingObserver);
            checkStart();
        }
        else if (status == 1 ||
                    status == 2) {
            stop();
            stopScheduler();
            EventBus.getInstance().removeListener(mapLoadedObserver);
        }
    }

	private void stopScheduler() 
	{
		if (scheduler != null)
		{
			try{
                scheduler.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
			scheduler = null;
		}
	}

    private void checkStart()
    {
        // No walker is spawned while the game controller reports dirty state or a tick other than
        // 0.
        if (ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick() !=0){
            return;
        }
        expeditionsSent = CommonUtils.toInt(AchievementManager.getInstance().getCounter("expeditions_sended_total"));
        startCount= CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_expeditions_count_on_start_accent"));

        // With one walker present, 1 - 1 = 0 and the method returns; with none, 1 - 0 = 1 and the
        // check continues.
        if (1-walkers.size() <= 0)
            return;

        // A walker appears only while the total expedition counter is still 0, before the player
        // has sent any expedition.
        if (expeditionsSent > 0)
        {
            return;
        }
        addWalker();
    }
      /**
       * Places one walker at the pier, heading toward the "admin" building; nothing happens when
       * there is no pier or no path between the two.
       */
      public void addWalker() {
        ObjectList<Building> objs = ServiceLocator.getMapController().getObjects();
        BrokenPierBuilding pier = (BrokenPierBuilding)objs.findById("pier");
        Building chiefHouse = objs.findById("admin");

        if (pier == null) {
            return;
        }

        final BubbleCreature walker = new BubbleCreature(pier.getMap(), ScreenConstants.MEDIUM_SIZE, false, walkerModel);
        TileSelection path = pier.getMap().findSpot(pier, chiefHouse, 1);
        if (path != null) {
            walker.setPath(path);

            // The walker is registered only when its first 0.1 update succeeds; otherwise the
            // failure is logged and nothing is added.
            if (walker.update(0.1f)) {
                walker.setBubbleImage(badge);

                final PersonController controller = ServiceLocator.getMapController().getCamera();
                walker.setListener(new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        onWalkerTap();
                    }

                    // On leaving, the walker is dropped from the list and from the controller, and
                    // checkStart may then spawn a replacement if the conditions still hold.
                    @Override
                    public void onLeave() {
                        walkers.remove(walker);
                        controller.removeSpawned(walker);
                        checkStart();
                    }
                });

                controller.addVisitor(walker);
                walkers.add(walker);
                checkStart();
            } else {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

    private void onWalkerTap()
    {
        XmasBossAccentWindow.show();
    }

	private void startScheduler() 
	{
        // Stores the current total as the baseline, so only expeditions sent after activation
        // count; activating again overwrites the baseline.
        startCount = CommonUtils.toInt(AchievementManager.getInstance().getCounter("expeditions_sended_total"));
        AchievementManager.getInstance().setCounter(startCount, "count_expeditions_count_on_start_accent");
		scheduler = new ScheduledThreadPoolExecutor(1);
		// Polls every 1000 ms after a 1000 ms delay on a one-thread executor. A tick does nothing
		// while org.cocos2d.h.c.h().d() is true; otherwise it hands checkExpeditionProgress to
		// org.cocos2d.h.c.h().f().a rather than running it directly.
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
                if(org.cocos2d.h.c.h().d() == false) {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
							checkExpeditionProgress();
                        }
                    });
                }
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}
	
	private void stop() 
	{
		stopScheduler();
		removeWalkers();
	}
	
	@Override
	public String ignoreEvent() 
	{
		return "events/icon_event_elena.png";
	}
	
	@Override
	public void refresh() 
	{
		showWindow();
	}

	private void giveReward()
	{
		// Gives at most one reward per options map, because the "rewardGive" key set at the end
		// blocks later calls.
		if(options.containsKey("rewardGive"))
			return;

		HashMap<String, Object> params = GameConfig.getInstance().getExpeditionCenter();

        // With no expedition center config or no "accent_award_list" entry, nothing is given and
        // the flag stays unset.
        if(params == null || params.containsKey("accent_award_list") == false)
            return;

		BonusTable table = BonusTable.loadByName((String)params.get("accent_award_list"));
		ArrayList<RewardItem> items = table.rollDefault();
		//give reward
		IslandMap map = ServiceLocator.getGameController().getPlayerStats();
		// Items spawn at the sprite center of the expeditionary center, falling back to "admin" on
		// tick 0 or "admin2" on tick 1. If none is found, no items appear, but the server store
		// still receives the table and the dialog still shows.
		IslandObject admin = map.getObjects().findById("expeditionary_center");
		if(admin == null){
            if(ServiceLocator.getGameController().getTick() == 0 )
			    admin = map.getObjects().findById("admin");
            else if(ServiceLocator.getGameController().getTick() == 1 )
			    admin = map.getObjects().findById("admin2");
        }
		if(admin != null) {
			org.cocos2d.m.d p = admin.getMainSprite().getPosition();
			org.cocos2d.m.f size = admin.getMainSprite().getContentSize();
			// Example: position (100, 40) with content size (60, 80) gives a spawn point of (130,
			// 80).
			p = org.cocos2d.m.d.c(p.a + size.a / 2, p.b + size.b / 2);
			map.spawnItems(items, p);
		}
		ServiceLocator.getServerStore().addBonusRewards(table);
		options.put("rewardGive", true);

        MessageDialog.show(IslandGameController.getLocalizedString("reward_boldness_pvp_2"),
               IslandGameController.getLocalizedString("reward_boldness_the_end_text_expedition"),
               IslandGameController.getLocalizedString("boss_android_event_window_attack_button"),
               new MessageDialog.Callback() {
                   @Override
                   public void onConfirm() {
                       ExpeditionDialog2.show();
                   }
               }
       );
	}


	private void checkExpeditionProgress() 
	{
        expeditionsSent = CommonUtils.toInt(AchievementManager.getInstance().getCounter("expeditions_sended_total"));
        startCount= CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_expeditions_count_on_start_accent"));

		// Example: a baseline of 3 and a total of 4 give 1, so the event is removed, the reward is
		// given and the baseline rises to 4, which makes the next tick's difference 0.
		if ((expeditionsSent - startCount) > 0)
		{
			ServiceLocator.getItemRepository().removeItemsOfType(eventId);
			giveReward();
			AchievementManager.getInstance().increaseCounter(1, "count_expeditions_count_on_start_accent");
		}
		else if (!windowShown)
		{
			// Until a new expedition is counted, each tick retries the window until showWindow
			// succeeds and sets the flag.
			showWindow();
		}
	}
	private boolean showWindow()
	{
		// Returns false with no side effects while org.cocos2d.h.c.h().d() is true, leaving
		// windowShown unset so the polling task tries again.
		if (org.cocos2d.h.c.h().d() == false)
		{
			windowShown = true;
			options.put("windowIsShow", windowShown);

			GameEvent event = (GameEvent)ServiceLocator.getItemRepository().getItemById(eventId);
			event.setNew(false);

            XmasBossAccentWindow.show();

			return true;
		}
		return false;
	}

    /**
     * Removes each walker from the camera's person controller and then empties the list; runs when
     * the island starts loading and when the event stops.
     */
    private void removeWalkers() {
        PersonController controller = ServiceLocator.getMapController().getCamera();
        Iterator i = walkers.iterator();

        while (i.hasNext()) {
            controller.removeSpawned((BubbleCreature)i.next());
        }

        walkers.clear();
    }
}
