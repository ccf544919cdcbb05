/*
 * Runs the lighthouse building's side of its quests. Quest toggles and visibility changes show or
 * remove the building's badge. While certain quests are active, visitors are placed on the map,
 * and the player can pay them to move those quests on. Quest events are passed on to the building,
 * and condition checks branch on the condition's action string to purchase, hire or energy
 * dialogs. The visit schedule is kept in staffAddTime and also saved on the quest as the
 * "_staffAddTime" start value, so it is reloaded whenever the cached copy is zero. A listener
 * registered in the constructor counts buildings built for one upgrade quest.
 */
package com.garsanex.android.island.bridge;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building.PharosBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.ShamanNpc;
import com.garsanex.android.island.dialogs.AwardDialog;
import com.garsanex.android.island.dialogs.BatteryListDialog;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.DonateDialog;
import com.garsanex.android.island.dialogs.HireEmployerDialog;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.util.PointPool;
import com.garsanex.android.island.creatures.WalkerUnit;
import com.garsanex.android.island.condition.Condition;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the per-instance schedule state: staffAddTime marks when the next visitor window opens,
 * and the badge flags keep a visitor or a collector dispatch from being added a second time while
 * one is already out.
 */
public class PharosActivator implements QuestListener {
	
	private PharosBuilding building;
	/**
	 * Epoch milliseconds at which the current visitor window opens. Zero means it has not been
	 * loaded from the quest yet. It is set back to zero when the building is hidden, so the next
	 * show reloads it.
	 */
	private long staffAddTime;
	private boolean pending = false;
	private long lastTime;

	/**
	 * Holds the listener added to the global event bus in the constructor. Its handler casts each
	 * event param to Building, so only Building params can be posted under this event name.
	 */
	private EventListener buildingBuiltListener;
	
	public PharosActivator(PharosBuilding building)
	{		
		this.building = building;
		this.staffAddTime = 0;
		this.lastTime = 0;
		
		// Listens on the "NotifyBuildingBuilt" event name. The param is cast without a check, so a
		// param that is not a Building throws ClassCastException.
		buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {			
			@Override
			public void onEvent(Object sender, Object param) {
				Building item = (Building) param;
				onBuildingBuilt(item);
			}
		};
		EventBus.getInstance().addListener(buildingBuiltListener);
	}
	
	@Override
	public String getLabel() {
		return "pharos";
	}

	@Override
	public String getTitle() {
		return org.cocos2d.h.c.h().b().getString(R.string.islanderName);
	}

	@Override
	public String getSubtitle() {
		return "";
	}

	@Override
	public String getIconPath() {
		return "islanderAvatar.png";
	}
	
	//////////////////////////////////////////////////////////
	// QuestListener
	//////////////////////////////////////////////////////////
	
	@Override
	public void onQuestActivated(String questId) {
	}
	
	/**
	 * Mirrors the quest's active state on the building: an active quest animates the badge in, and
	 * an inactive one removes it.
	 */
	@Override
	public void onQuestToggled(boolean active) 
	{
		if(active) {
			building.showBadgeAnimated();
		}
		else {
			building.removeBadge();
		}
	}
	
	/**
	 * Shared by both the projector and designer checks, and reset when the visit window ends, so
	 * each visitor can appear again in a later window.
	 */
	private boolean projectorBadgeAdded = false;
	/**
	 * Set once collectors are dispatched for the builder quest and cleared in their completion
	 * callback, so only one dispatch is outstanding at a time.
	 */
	private boolean badgeShown = false;
	
	/**
	 * Updates the cached window start and saves it on the quest under "_staffAddTime".
	 * setVisible3, checkProjectorQuest and checkDesignerQuest reload it from there after the cache
	 * has been reset to zero.
	 */
	private void saveStaffAddTime(long value, Quest currentQuest )
	{
		staffAddTime = value;
		currentQuest.setStartValue("_staffAddTime",staffAddTime);
	}
	
	/**
	 * On show, at most one quest branch runs, tested in order: first the builder quest, then the
	 * projector quest while no projector is owned, then the designer quest while the designer
	 * counter is below 1. On hide, the badge is removed and staffAddTime is zeroed so the next
	 * show reloads it from the quest.
	 */
	@Override
	public void setVisible3(boolean visible) {
		
		if(visible) {
			building.ensureBadge();
			
			// The builder branch runs while the counter is at most 40. At exactly 40 only the
			// helmet badge is put on the camera; below 40, collectors may be dispatched.
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_repair1") && (AchievementManager.getInstance().getCounter("count_pharos_upgrade1_1_employ_builder")) <= 40) {
				if(AchievementManager.getInstance().getCounter("count_pharos_upgrade1_1_employ_builder") == 40) {
					ServiceLocator.getMapController().getCamera().addBadge(4, "badge_helmet.png");
				}
				else {
					Quest currentQuest = ServiceLocator.getAchievementTracker().getQuest("quest_pharos_repair1");
					// The cast expects the stored start value to be a Long. A null means no time
					// has been saved yet, so the cached zero is kept and the time check below
					// passes at once.
					Long staffAddTimeValue = (Long)(currentQuest.getStartValueObject("_staffAddTime"));
					if(staffAddTime == 0 && staffAddTimeValue != null) {
						staffAddTime = staffAddTimeValue;
					}
					long currTime = System.currentTimeMillis();
					// Because && short-circuits, dispatchCollectors is called only when the saved
					// time has passed and no dispatch is pending. badgeShown is set only when the
					// dispatch returns true.
					if(currTime > staffAddTime && !badgeShown  &&
							BuildingActions.dispatchCollectors(4,
					                   "badge_helmet.png",
									   1,
									   new BuildingActions.Callback(){

										@Override
										public void onComplete()
										{
											AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade1_1_employ_builder");
											// Each completed hire pushes the next one 20*60*1000 =
											// 1,200,000 ms past the current time, so hires happen
											// at least 20 minutes apart.
											saveStaffAddTime(System.currentTimeMillis()+20*60*1000,currentQuest);
											badgeShown = false;
										}})) {
						badgeShown = true;
					}
				}
			}
			else if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_repair3") && 
					ServiceLocator.getUserProfile().getGameSettings().getCount("pharos_projector") < 1) {
				checkProjectorQuest();
			}
			else if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade1_4") && 
					(AchievementManager.getInstance().getCounter("designer")) < 1) {					
				checkDesignerQuest();
			}

		}
		else {
			building.removeBadge();
			staffAddTime = 0;
		}
		
	}
	
	/**
	 * Returns true while the current time lies inside the 90-minute window that starts at
	 * staffAddTime. Once that window has passed, it schedules the next one and returns false for
	 * this call. A repair check also requires building state 2; without it the method returns
	 * false and reschedules nothing.
	 */
	private boolean isManTime(boolean isRepair) {
		
		boolean result = false;
		
		// A non-repair check always goes on to the time test. A repair check goes on only when the
		// building's state is 2.
		if(!isRepair || (isRepair && building.getState() == 2)) {
			
			long currTime = System.currentTimeMillis();
			long finishManTime = staffAddTime + 90*60*1000;
			Log.e("isManTime", "_staffAddTime:"+new SimpleDateFormat("MM dd, yyyy hh:mm:ss").format(new Date(staffAddTime)));
			Log.e("isManTime", "curTime      :"+new SimpleDateFormat("MM dd, yyyy hh:mm:ss").format(new Date(currTime)));
			Log.e("isManTime", "finishManTime:"+new SimpleDateFormat("MM dd, yyyy hh:mm:ss").format(new Date(finishManTime)));
			Log.e("isManTime", "=========");
			if(staffAddTime < currTime && currTime < finishManTime) {
				result = true;
			}
			else if(finishManTime < currTime) {
				
				// Rounds the current time down to a 12-hour boundary (43,200,000 ms) and moves up
				// one boundary if that falls before staffAddTime. Example: now 100,000,000 gives
				// part 2 and a base of 86,400,000; with staffAddTime 90,000,000 part becomes 3 and
				// the base becomes 129,600,000.
				long part = (int)(currTime/(12 * 60 * 60 * 1000));

				if(part * (12 * 60 * 60 * 1000) < staffAddTime) {
					part += 1;
				}					
				
				currTime = part * (12 * 60 * 60 * 1000);
				
				// The new time is saved on the quest that made the check: the repair flag selects
				// the projector quest, otherwise the designer quest is used.
				String questId = isRepair ? "quest_pharos_repair3" : "quest_pharos_upgrade1_4";
	
				Quest currentQuest = ServiceLocator.getAchievementTracker().getQuest(questId);
				// A random offset of up to 12 hours is added to the boundary, so the next
				// 90-minute window opens at a random point within the following 12-hour block.
				saveStaffAddTime(currTime + (long)(12*60*60*1000*Math.random()),currentQuest);

	        }
			
		}
		
		return result;
	}
	
	/**
	 * Loads the window start from the projector quest if it is not cached. It then adds the
	 * projector visitor when a window is open and no visitor is out, or removes the visitor once
	 * the window has closed.
	 */
	private void checkProjectorQuest() {
		
		if(staffAddTime == 0) {			
			Quest currentQuest = ServiceLocator.getAchievementTracker().getQuest("quest_pharos_repair3");
			Long staffAddTimeValue = (Long)(currentQuest.getStartValueObject("_staffAddTime"));
			if(staffAddTimeValue != null) {
				staffAddTime = staffAddTimeValue;
			}
		}
		
		// The flag is tested first in both branches, so isManTime, which can reschedule, runs at
		// most once per call.
		if(!projectorBadgeAdded && isManTime(true)) {
			
			IslandMap map = building.getMap();
			// The visitor is added only when the map's camera already holds actors. Otherwise the
			// flag stays false and a later show tries again.
			if(map.getCamera().getActorCount() != 0) {						
	
				projectorBadgeAdded = true;	
	
				IslandMap islandmap = building.getMap();		
				// The cast and the later getPosition call expect a map object named "bridge",
				// which anchors the visitor's path.
				final Building bridge = (Building) islandmap.getObjects().getByName("bridge"); 
	
				BubbleCreature manIsland = new BubbleCreature(islandmap, ScreenConstants.TALL_SIZE, false);			
				manIsland.setModel(1);			
				manIsland.setBubbleImage("badge_projector.png");
				manIsland.setListener(new ArrivalListener()
				{
					@Override
					public void onArrive()
					{
						// The dialog and its confirm check use the same amount. If isExpired
						// passes, confirm applies that amount through setLastSeen, adds one
						// projector and removes the visitor; if not, a not-enough-money dialog is
						// shown. Both callbacks return true.
						AwardDialog.show(IslandGameController.getLocalizedString("projector_man_title"),
		                                 "icons/resources/pharos_projector_large.png",
		                                 IslandGameController.getLocalizedString("projector_man_message"),
		                                 -30000000,
		                                 0,
		                                 0,
		                                 null,
				                         new AwardDialog.AwardDialogCallback()
				                         {
				                             @Override
				                             public boolean confirm()
				                             {
				                                 UserProfile userProfile = ServiceLocator.getUserProfile();
				                                 if (userProfile.isExpired(-30000000))
				                                 {
				                                     userProfile.setLastSeen(-30000000);

				                                     SoundManager.playEffect(R.raw.click_to_collect_profit);

				                                     // The projector count is incremented, which ends the
				                                     // enclosing branch that runs only while the count is
				                                     // below 1.
				                                     ServiceLocator.getUserProfile().getGameSettings().addCount("pharos_projector", 1);
				                                     // The same string is passed to setText below and is
				                                     // used by onLeave and by the window-close branch to
				                                     // remove this visitor.
				                                     ServiceLocator.getMapController().getCamera().removeByName("pharos_projector_man");
				                                 }
				                                 else
				                                 {
				                                     WindowUtils.showNotEnoughMoneyDialog(0);
				                                 }

				                                 return true;
				                             }

				                             @Override
				                             public boolean decline()
				                             {
				                                 return true;
				                             }
				                         });
					}
	
					@Override
					public void onLeave()
					{
						ServiceLocator.getMapController().getCamera().removeByName("pharos_projector_man");
					}
				});
			
			// The visitor is added both to the map view here and to the camera once its path has
			// been set.
			islandmap.getMapView().addActor(manIsland);					
			manIsland.setText("pharos_projector_man");
	
			ShortPoint position = bridge.getPosition();
			TileSelection moveSelection = PointPool.obtainList();
			// The path is three tiles at x+9 from the bridge, with y stepping from -4 to -6. For a
			// bridge at (10, 20) the path is (19,16), (19,15), (19,14).
			moveSelection.addPointAt(position.x + 9, position.y - 4);
			moveSelection.addPointAt(position.x + 9, position.y - 5);
			moveSelection.addPointAt(position.x + 9, position.y - 6);
			manIsland.setPath(moveSelection);
			
			islandmap.getCamera().addActor(manIsland);				
			
			}
		} else if(projectorBadgeAdded && !isManTime(true)) {
			// Clearing the flag when the window closes lets a later window add the visitor again.
			projectorBadgeAdded = false;
			ServiceLocator.getMapController().getCamera().removeByName("pharos_projector_man");			
		}
		
	}

	/**
	 * Uses the same window schedule as the projector visitor, but on the designer quest, and
	 * isManTime skips the building-state check. Unlike checkProjectorQuest, the camera check comes
	 * first here, so with no actors on the camera neither adding nor removal runs.
	 */
	private void checkDesignerQuest() {
		
		if(staffAddTime == 0) {			
			Quest currentQuest = ServiceLocator.getAchievementTracker().getQuest("quest_pharos_upgrade1_4");
			Long staffAddTimeValue = (Long)(currentQuest.getStartValueObject("_staffAddTime"));
			if(staffAddTimeValue != null) {
				staffAddTime = staffAddTimeValue;
			}
		}
		
		IslandMap islandmap = building.getMap();
		if(islandmap.getCamera().getActorCount() != 0) {						

			if(!projectorBadgeAdded && isManTime(false)) {
				
				// The flag is set before the weekday test. On an odd weekday no visitor appears,
				// yet the window still counts as used until it closes.
				projectorBadgeAdded = true;	
				
				// выясним день недели
				GregorianCalendar c = new GregorianCalendar();
				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the even test
				// picks Monday, Wednesday and Friday.
				int idx = c.get(Calendar.DAY_OF_WEEK);				
				if(idx % 2 == 0) {
					if(AchievementManager.getInstance().getCounter("designer") < 1) {
						BubbleCreature manIsland = createDesignerBadge();			
						islandmap.getMapView().addActor(manIsland);					
						islandmap.getCamera().addActor(manIsland);			
					}				
				}
	
			} else if(projectorBadgeAdded && !isManTime(false)) {
				projectorBadgeAdded = false;
				ServiceLocator.getMapController().getCamera().removeByName("designer");			
			}
		}			
	}

	/**
	 * Builds the designer visitor at the bridge's position, with the same three-tile path as the
	 * projector visitor. Adding it to the map view and the camera is left to the caller.
	 * Confirming its dialog sets the designer counter to 1, which keeps setVisible3 from entering
	 * the designer branch again.
	 */
	private BubbleCreature createDesignerBadge() {
		IslandMap islandmap = building.getMap();		
		final Building bridge = (Building) islandmap.getObjects().getByName("bridge"); 

		ShortPoint pos  = bridge.getPosition();
		BubbleCreature manIsland = new BubbleCreature(islandmap, org.cocos2d.m.d.a(pos.x, pos.y), false);			
		manIsland.setModel(1);			
		manIsland.setBubbleImage("quest_badge_info.png");
		manIsland.setListener(new ArrivalListener()
		{
			@Override
			public void onArrive()
			{
				AwardDialog.show(IslandGameController.getLocalizedString("designer_title"),
	                             "icons/quests/icon_designer_bage.png",
	                             IslandGameController.getLocalizedString("designer_message"),
	                             -50000000,
	                             0,
	                             0,
	                             null,
			                     new AwardDialog.AwardDialogCallback()
			                     {
			                         @Override
			                         public boolean confirm()
			                         {

			                             UserProfile userProfile = ServiceLocator.getUserProfile();
			                             // The same amount shown in the dialog is checked and then
			                             // applied. The visitor is removed, and the counter is
			                             // set, only when the check passes.
			                             if (userProfile.isExpired(-50000000))
			                             {
			                                 userProfile.setLastSeen(-50000000);

			                                 SoundManager.playEffect(R.raw.click_to_collect_profit);
			                                 	
			                                 ServiceLocator.getMapController().getCamera().removeByName("designer");
			                                 
			                                 AchievementManager.getInstance().setCounter(1, "designer");
			                                 
			                             }
			                             else
			                             {
			                                 WindowUtils.showNotEnoughMoneyDialog(0);
			                             }

			                             return true;
			                         }

			                         @Override
			                         public boolean decline()
			                         {
			                             return true;
			                         }
			                     });
			}

			@Override
			public void onLeave()
			{
				ServiceLocator.getMapController().getCamera().removeByName("designer");
			}
		});
			
		manIsland.setText("designer");

		TileSelection moveSelection = PointPool.obtainList();
		moveSelection.addPointAt(pos.x + 9, pos.y - 4);
		moveSelection.addPointAt(pos.x + 9, pos.y - 5);
		moveSelection.addPointAt(pos.x + 9, pos.y - 6);
		manIsland.setPath(moveSelection);
		
		return manIsland;
	}
	
	/**
	 * Branches on the event name; names it does not know are ignored.
	 */
	@Override
	public void onQuestEvent(String event, String param) {
		
		if(event.equals("activatePharos")) {
			building.activate();
		}
		else if(event.equals("upgradePharos")) {
			int stage = -1;
			try {
				if(param.contains("upgrade")) {
					// The stage is the single character three places from the end of param. For
					// "upgrade2_1", which has length 10, substring(7, 8) gives "2".
					stage = Integer.parseInt(param.substring(param.length() - 3, param.length()-2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			// An event for a stage below the building's current level is ignored, so a stale or
			// repeated event does not call upgrade again.
			if(stage < building.getUpgradeLevel()) {
				Log.e("PharosActivator", "QuestStage > pharos level");
				return;
			}

			building.upgrade();
		}
		else if(event.equals("recalcEnergy")) {
			building.resetEnergy();			
		}
		else if(event.equals("ghostsCheck")) {
			checkGhosts();
		}
		else if(event.equals("finishRepair2")) {
			building.resetEnergy();
			ServiceLocator.getMapController().getCamera().removeByName("pharos_ghost");
		}
		else if(event.equals("addBottle")) {
			// The scheme item is added only while the profile's projector_scheme count is below 1.
			if (ServiceLocator.getUserProfile().getGameSettings().getCount("projector_scheme") < 1) {
				ServiceLocator.getGameController().getWorldState().addItem(null, "lighthouse_scheme", 0);
			}
		}
		else if(event.equals("unlockProjectorRecipe")) {
			ServiceLocator.getUserProfile().getGameSettings().setCount("new_projector", 0);
		}
		else if(event.equals("lockProjectorRecipe")) {
			ServiceLocator.getUserProfile().getGameSettings().removeCount("new_projector");
			building.resetEnergy();
		}
	}
	
	/**
	 * Restriction 0 selects the condition's main action; any other value selects its second
	 * action. The result reports whether the action was handled at once. Actions driven by
	 * dialogs, such as donating, hiring or the energy roll, return false and do their work later
	 * in callbacks.
	 */
	@Override
	public boolean onConditionChecked(final QuestCondition condition, int restriction) {
		String action = null;
		if(restriction == 0) {
			action = condition.getAction();
		}
        else
        {
			action = condition.getSecondAction();
		}
		
		boolean result = false;
		if(action.equals("buyRequiredItems:")) {
			BuildingActions.applyTaskReward(condition);
			result = true;
		}		
		else if(action.equals("applyEnergy")) {
			result = building.tryConsumeEnergy();
		}
		else if(action.equals("buyMoney")) {
			MoneyTypeActions.selectDollar();
			result = true;
		}
		else if(action.equals("buyRequiredItemsUpLimitSlider")) {
			BuildingActions.applyTaskRewardLimited(condition);
			result = true;
		}	
		else if(action.equals("buyMirrorsUpLimitSlider")) {
			int itemIdLive = GameConfig.getItemSecondaryPrice("mirror");
			int countInventInLive = ServiceLocator.getUserProfile().getGameSettings().getCountById(itemIdLive);
			// The slider limit is the smaller of what the condition still needs and how many of
			// the mirror's id the player holds. Needing 5 while holding 3 gives 3 for both limits.
			int needLatern = (int)(condition.getRequiredCount() - condition.getProgress());
			int maxCount = (needLatern < countInventInLive) ? needLatern : countInventInLive;
			BuySliderDialog.showWithLimits("mirror", itemIdLive, maxCount, maxCount);
			result = true;
		}	
		else if(action.equals("applyEnergyRoll")) {
			applyEnergyRoll();
		}
		else if(action.equals("donateMoney")) {						

            // The donate dialog is offered the remaining amount. The chosen amount is applied
            // through setLastSeen and added to a per-quest counter named counter_<questId>_money1,
            // and then windows are told to refresh.
            DonateDialog.show(new DonateDialog.DonateCallback()
            {
                @Override
                public void onAmountChosen(long amount)
                {
                    UserProfile userProfile = ServiceLocator.getUserProfile();
                    userProfile.setLastSeen(-amount);

                    String key = "counter_" + condition.getQuestId() + "_money1";
                    AchievementManager.getInstance().increaseCounter(amount, key);
                    EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
                }
            }, (long) (condition.getRequiredCount() - condition.getProgress()), condition.getLongDescription());
		}
		else if(action.equals("hireBuilders")) {
			
			// Builders cost 3 for each missing restriction unit: required 10 with 4 done leaves 6,
			// for a price of 18. With no restriction, or nothing missing, the price is 0 and no
			// dialog opens.
			final int totalPrice = 3*getHireCount(condition);
			if(totalPrice > 0)
			{
				MessageDialog.Callback confirmCallback = new MessageDialog.Callback() {
					@Override
					public void onConfirm() {
						payForHire(totalPrice, condition);
					}
				};					
				confirmHire(confirmCallback, totalPrice, condition);						
			}
		}
		else if(action.equals("buyGhosts")) {			
			// Ghosts cost 2 for each missing restriction unit, counted the same way as builders.
			final int totalPrice = getHireCount(condition)*2;
			if(totalPrice > 0)
			{
				MessageDialog.Callback confirmCallback = new MessageDialog.Callback() {
					@Override
					public void onConfirm() {
						payForHire(totalPrice, condition);
					}
				};					
				confirmHire(confirmCallback, totalPrice, condition);						
			}
		}
		else if(action.equals("buyWalkersWithHp")) {			
			// The price per walker is read from the condition's walkers dictionary and multiplied
			// by the count still required.
			final int totalPrice = CommonUtils.toInt(condition.getWalkersDict().get("price")) * (int)(condition.getRequiredCount() - condition.getProgress());
			if(totalPrice > 0)
			{
				MessageDialog.Callback confirmCallback = new MessageDialog.Callback() {
					@Override
					public void onConfirm() {
						payForHire(totalPrice, condition);
					}
				};					
				confirmHire(confirmCallback, totalPrice, condition);						
			}
		}
		else if(action.equals("openCraftBuilding")) {
			BuildingActions.onCraftBuildingTask(condition);
			result = true;
		}
		
		else if(action.equals("useBuildingEnergy")) {
			IslandScene.getInstance().getShopController().useEnergy(2);
		}
		
		return result;
	}

	/**
	 * Returns the restriction's required value minus its current value, truncated to int, or 0
	 * when the condition has no restriction. A restriction already past its target gives a
	 * negative count, which the callers' price > 0 checks also filter out.
	 */
	private int getHireCount(final QuestCondition condition)
	{
		int hireCount = 0;
		Condition restriction = condition.getRestrictionEntry();
		if (restriction != null)
		{
			hireCount = (int) (restriction.getRequiredValue() - restriction.getCurrentValue());
		}
		return hireCount;
	}
	
	/**
	 * Shows the hire dialog with the formatted price. On confirm, isRecent must pass for the
	 * negative price; otherwise a not-enough-money dialog is shown and the given callback does not
	 * run.
	 */
	private void confirmHire(MessageDialog.Callback callback, final int sum, final QuestCondition condition)
	{		
		Resources resources = org.cocos2d.h.c.h().b().getResources();
		String title = resources.getString(R.string.infoTitleText);
		String message = String.format(resources.getString(R.string.completeTaskForMoneyWarning), sum);
		
		MessageDialog.Callback successCallback = new MessageDialog.Callback() {
			public void onConfirm() {
				if (!ServiceLocator.getUserProfile().isRecent(-sum)) {
					WindowUtils.showNotEnoughMoneyDialog(1);
					return;
				}
				
				if(callback != null) {
					callback.onConfirm();
				}
			};
		};

		HireEmployerDialog.show(title, message, condition.getIconPath(), successCallback, sum);
	}	
	
	/**
	 * Runs only after confirmHire's money check has passed. It applies the price through
	 * setDeadline and logs the purchase. For a counter restriction it sets the named counter
	 * directly to the restriction's value. After a ghost purchase, once the ghost counter reaches
	 * 100, the ghost group is removed.
	 */
	private void payForHire(int sum, QuestCondition condition)
	{
		ServiceLocator.getUserProfile().setDeadline(-sum);

        EventLogger.getInstance().logEvent("egi", "type", "action", "cost", sum, "itemId", "questCondComplete", "cond", condition.getRestrictionKey());
		Condition restriction = condition.getRestrictionEntry();
		String type = restriction.getType();
		if (type.equals("counter"))
		{
			final String counterName = restriction.getSubType();
			AchievementManager.getInstance().setCounter(restriction.getValue(), counterName);
		}
		
		if(condition.getAction().equals("buyGhosts") && 100 <= AchievementManager.getInstance().getCounter("count_pharos_repair2_ghosts")) {
			ServiceLocator.getMapController().getCamera().removeByName("pharos_ghost");			
		}
        EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
	}	
	
	/**
	 * Passes the energy chosen in the battery dialog to the building's shiftStartTime.
	 */
	private void applyEnergyRoll() {
		BatteryListDialog.show(new BatteryListDialog.EnergyCallback() {
			@Override
			public void onEnergyUsed(int energy) {
				building.shiftStartTime(energy);				
			}
		});
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}

	/**
	 * shamanQuestAdded is true when the tracker does not have the shaman quest yet. In that case
	 * the quest is started, unless it is already active, and a shaman NPC is placed on the map.
	 * Otherwise ghosts are spawned while fewer than 100 have been cleared.
	 */
	private void checkGhosts()
	{
		boolean shamanQuestAdded = !ServiceLocator.getAchievementTracker().hasQuest("quest_shaman_deal_for_pharos");
		if(shamanQuestAdded) {	
			if(!ServiceLocator.getAchievementTracker().isActive("quest_shaman_deal_for_pharos")) {
				ServiceLocator.getAchievementTracker().startQuest("quest_shaman_deal_for_pharos");
			}
			IslandMap map = building.getMap();				
			ShamanNpc shaman = new ShamanNpc(map, this);
{
		
		
		map.addNpc(shaman);				
		}
		}
		else {	
			if(AchievementManager.getInstance().getCounter("count_pharos_repair2_ghosts") < 100) {
				spawnGhosts();
			}
		}
		
	}
	
	/**
	 * Adds five ghost walkers tied to the building, in the "pharos_ghost" group, each given a
	 * random model value from -8 to -11. When a ghost's arrival fires and isValid(-5) passes, the
	 * ghost switches to model -8, one cleared ghost is counted, its overlay is dropped, a sound
	 * plays and snow is shown above the sprite. At 100 cleared ghosts the whole group is removed.
	 */
	public void spawnGhosts()
	{
		IslandMap map = building.getMap();
		int countGhosts = 5;
		for(int idx = 0; idx < countGhosts; idx++ ) {
			WalkerUnit ghost = new WalkerUnit(map, building, "ghost_walk");
		
			// 4*Math.random() truncates to 0..3, so the value passed is -8, -9, -10 or -11.
			ghost.isMaleModel(-8 - (int)(4*Math.random()));
			ghost.setArrivalListener(new ArrivalListener()
			{
				@Override
				public void onArrive()
				{
					UserProfile userProfile = ServiceLocator.getUserProfile();
					if (userProfile.isValid(-5))
					{
						ghost.isMaleModel(-8);

                        AchievementManager.getInstance().increaseCounter(1, "count_pharos_repair2_ghosts");
						
						ghost.setBadgeOverlay((String) null);

						SoundManager.playSound("ghost_clicked");
					
						org.cocos2d.m.d position = ghost.getSprite().getPositionRef();
						
						org.cocos2d.m.f size = ghost.getSprite().getContentSizeRef();
						
						position = org.cocos2d.m.d.c(position.a,position.b+size.b+23);
						
						MapEffects.addSnow(position);
						
						if(100 <= AchievementManager.getInstance().getCounter("count_pharos_repair2_ghosts")) {
							ServiceLocator.getMapController().getCamera().removeByName("pharos_ghost");
						}
					}
					else
					{
	                    WindowUtils.showNotEnoughEnergy();
					}

				}

				@Override
				public void onLeave()
				{
				}
			});

			// The group name is what removeByName uses here, in payForHire and on the
			// "finishRepair2" event to remove all the ghosts together.
			ghost.setGroup("pharos_ghost");
			ServiceLocator.getMapController().getCamera().addActor(ghost);
			// Only the first ghost gets a badge overlay, taken from its own badge image.
			if(idx == 0) {
				ghost.setBadgeOverlay(ghost.getBadgeImage());
			}
		}
	}
	
	/**
	 * Counts buildings built for quest_pharos_upgrade3_4 while that quest is active and the
	 * controller's tick is 1. Each type has its own cap: aquapark 1, hotdog 4, coffee 4, icecream
	 * 4, burito 1, disco 2, catamaran_storm 2.
	 */
	private void onBuildingBuilt(Building building)
	{
		String objectId = building.getObjectId();
		
		if (objectId != null && objectId.equals("ww_aquapark") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_aqua") < 1)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_aqua");
			}
		}
		
		if (objectId != null && objectId.equals("hotdog") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_hotdog") < 4)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_hotdog");
			}
		}
		
		if (objectId != null && objectId.equals("coffee") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_coffee") < 4)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_coffee");
			}
		}
		
		if (objectId != null && objectId.equals("icecream") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_icecream") < 4)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_icecream");
			}
		}
		
		if (objectId != null && objectId.equals("burito") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_burito") < 1)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_burito");
			}
		}
		
		if (objectId != null && objectId.equals("disco") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_disco") < 2)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_disco");
			}
		}
		
		if (objectId != null && objectId.equals("catamaran_storm") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_catamaran_storm") < 2)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_catamaran_storm");
			}
		}
		
		if (objectId != null && objectId.equals("golf") && ServiceLocator.getGameController().getTick() == 1) {
			if(ServiceLocator.getAchievementTracker().isActive("quest_pharos_upgrade3_4") && 
					(AchievementManager.getInstance().getCounter("count_pharos_upgrade3_4_catamaran_storm") < 1)) {
				AchievementManager.getInstance().increaseCounter(1, "count_pharos_upgrade3_4_catamaran_storm");
			}
		}
	}
}
