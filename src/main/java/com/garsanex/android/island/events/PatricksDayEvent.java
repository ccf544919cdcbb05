/*
 * Runs a three-stage seasonal island event whose settings come from the "patricks_day15" entry of
 * GameConfig. Progress such as the current stage, combo, badge sequence, countdown time and
 * first-click flags lives in the inherited options map, while fields hold only the walkers on
 * screen, side-panel ids and the latest executor. setStatus(0) registers event-bus listeners whose
 * callbacks feed building changes into setStage and updateWalkers, which spawn clickable walkers
 * from the "pier" building for the current stage. Stage 0 is a card game with flipped walkers,
 * stage 1 a drink mini-game run through LeprechaunDrinkWindow, and stage 2 a memory quest where a
 * shown badge sequence must be clicked back in order. Wins raise a combo that rewardCombo turns
 * into rewards, and statuses 1 and 2 remove the listeners and tear all of this down.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandInfoPanel;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.EventTimerWindow;
import com.garsanex.android.island.dialogs.LeprechaunDrinkWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.creatures.BarUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.d_2;

public class PatricksDayEvent extends BaseEvent implements EventHandler
{
	/**
	 * Read once when the class initializes. The "stages" list index is the stage number used
	 * everywhere below. If the key is absent, config is null and every stage lookup throws a
	 * NullPointerException.
	 */
	public static HashMap<String, Object> config = (HashMap<String, Object>)GameConfig.getEvents().get("patricks_day15");

	/**
	 * Shared by the card flip-back, the first-stage respawn and the quest sequence. Each new
	 * schedule overwrites this reference, so a later shutdownNow reaches only the most recently
	 * created executor.
	 */
	private ScheduledThreadPoolExecutor executor;

	private EventListener mapLoadedListener;
	private EventListener placeBuildingListener;
	private EventListener buildingBuiltListener;
	private EventListener islandLoadingListener;

	/**
	 * Each list mirrors the BarUnits of one stage that were added to the PersonController, so the
	 * clear methods can release them and remove them from the map.
	 */
	private ArrayList<BarUnit> firstStageWalkers = new ArrayList<BarUnit>();
	private ArrayList<BarUnit> secondStageWalkers = new ArrayList<BarUnit>();

	private Random random = new Random();
	/**
	 * Side-panel ids returned by addButton and addLabel. hideWalkerButton reads them, and they
	 * keep their last values after the nodes are removed.
	 */
	private int leprechaunButtonId;
	private int timerLabelId;

	/**
	 * Re-entrancy guard. A nested updateWalkers call that arrives while a spawn is in progress,
	 * for example from a walker's onRemove callback, is dropped instead of spawning a second
	 * group.
	 */
	boolean updatingStage = false;

	private BarUnit questManWalker;
	/**
	 * Quest walkers spawned from the badge sequence. The quest man himself is kept separately in
	 * questManWalker.
	 */
	ArrayList<BarUnit> questWalkers = new ArrayList<BarUnit>();
	/**
	 * Set by startQuestSequence and cleared by its final scheduled task. While it is set,
	 * onQuestManClicked ignores clicks, so a replay cannot be restarted halfway through.
	 */
	private boolean questSequenceRunning;

	public PatricksDayEvent(int id, HashMap<String,Object> options)
	{
		super(id, options);
	}

	@Override
	public String getName2()
	{
		// Matches the key used to read config above.
		return "patricks_day15";
	}

	@Override
	public String ignoreEvent()
	{
		return "events/event_patrick_day.png";
	}

	@Override
	public void refresh()
	{
		updateEventTimer();
	}

	/**
	 * Status 0 starts the event. Statuses 1 and 2 both stop it, and any other value does nothing.
	 */
	@Override
	public void setStatus(int status)
	{
		if (status == 0)
		{
			if (eventManager.getEvent(eventId) != null)
			{
			}

			// Each map load restarts the event through startEvent2, so the pier badge and walkers
			// are rebuilt on the new map.
			mapLoadedListener = new EventListener("NotifyMapLoaded")
			{
				@Override
				public void onEvent(Object eventName, Object eventData)
				{
					d_2.a().d(this);
					startEvent2();
				}
			};
			EventBus.getInstance().addListener(mapLoadedListener);
			placeBuildingListener = new EventListener("NotifyPlaceBuilding")
			{
				@Override
				public void onEvent(Object eventName, Object eventData)
				{
					// eventData must be a map with "placed", "state" and "building" entries, and a
					// different type fails the cast.
					onBuildingPlaced((HashMap<String, Object>) eventData);
				}
			};
			EventBus.getInstance().addListener(placeBuildingListener);

			buildingBuiltListener = new EventListener("NotifyBuildingBuilt")
			{
				@Override
				public void onEvent(Object eventName, Object eventData)
				{
					onBuildingBuilt((Building) eventData);
				}
			};
			islandLoadingListener = new EventListener("NotifyIslandLoading")
			{
				@Override
				public void onEvent(Object eventName, Object eventData)
				{
					// shutdownNow cancels pending flips and respawns so they do not act on walkers
					// of an island that is being replaced. The lists below are then emptied
					// without release or removePerson.
					if (executor != null)
					{
						try
						{
							executor.shutdownNow();
							executor = null;
						}
						catch (Exception ignored)
						{

						}
					}
					firstStageWalkers.clear();
					secondStageWalkers.clear();
				}
			};


			EventBus.getInstance().addListener(buildingBuiltListener);

			// Also runs at once, so a map that is already loaded shows the event without waiting
			// for the next load notification.
			startEvent2();
		}
		else if (status == 1 || status == 2)
		{
			EventBus.getInstance().removeListener(mapLoadedListener);
			EventBus.getInstance().removeListener(placeBuildingListener);
			EventBus.getInstance().removeListener(buildingBuiltListener);
			EventBus.getInstance().removeListener(islandLoadingListener);

			// Runs after the listeners are removed, so no notification can respawn walkers after
			// the reset.
			resetEvent();
		}
	}

	/**
	 * The time shown is getEndTime minus GameTimer.getCurrentTime, narrowed to int. For example,
	 * an end of 1000 and a current time of 400 show 600. Nothing is shown while the game
	 * controller is dirty.
	 */
	private void updateEventTimer()
	{
		if (!ServiceLocator.getGameController().isDirty())
			EventTimerWindow.show((int)(long)(eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "patricks_day15");
	}

	/**
	 * Every walker group and the quest man are cleared first, so a restart after a map load never
	 * leaves two sets on the map.
	 */
	private void startEvent2()
	{
		clearFirstStageWalkers();
		clearSecondStageWalkers();
		clearQuestWalkers();
		updateCloverPier();
		// refreshStageProgress updates the walkers itself whenever it returns true; otherwise
		// the walkers are spawned here.
		if (!refreshStageProgress())
			updateWalkers();
	}

	private void clearQuestWalkers()
	{
		removeQuestMan();
		clearQuestWalkerSprites();
	}

	private int getCurrentStage()
	{
		// -1 means no stage has been stored yet. getStageData treats -1 as stage 0.
		Integer res = (Integer) options.get("currentStage");
		return res == null ? -1 : res;
	}

	private HashMap<String, Object> getStageData(int stage)
	{
		ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
		stage = (stage == -1) ? 0 : stage;
		// Returns null for an index at or past the end, for example stage 3 with three stages.
		// Callers that chain .get() on the result would then throw.
		return (stage < stages.size()) ? stages.get(stage) : null;
	}

	private int findStageIndex(String stageBuilding)
	{
		ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
		// The search runs from the last stage backwards, so a building listed twice resolves to
		// its highest stage. The value -2 is kept apart from -1, which means no stage yet.
		for (int i = stages.size() - 1; i >= 0; --i)
		{
			if (stageBuilding.equals(stages.get(i).get("building")))
				return i;
		}
		return -2;
	}

	private int getStageCount()
	{
		return ((ArrayList<HashMap<String, Object>>)config.get("stages")).size();
	}

	private String getStageBuilding(int index)
	{
		return (String)getStageData(index).get("building");
	}

	/**
	 * Walks the stages from the last to the first and stops at the highest stage that is already
	 * reached. A building that was ever completed (its count_total counter is above 0) sets that
	 * stage and respawns the walkers. A building that stands on the map and is not below the
	 * current stage sets its stage only when its state is 1, and respawns the walkers. Returns true when
	 * a stage decision was made, so the caller can skip its own walker update.
	 */
	private boolean refreshStageProgress()
	{
		boolean result = false;
		int stageCount = getStageCount();
		ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();

		// Example with stages [A, B, C] and current stage -1: C was never completed and is not on
		// the map, so the loop continues. B stands on the map with state 0, and 1 >= -1, so the
		// stage stays unchanged but the walkers are respawned and true is returned. A building
		// found below the current stage ends the search with false.
		for (int i = stageCount - 1; i >= 0; --i)
		{
			String building = getStageBuilding(i);
			Building b = buildings.find(building);
			if (AchievementManager.getInstance().getCounter("count_total_" + building) > 0)
			{
				setStage(i, true);
				result = true;
				break;
			}
			else if (b == null)
				continue;
			else if (i >= getCurrentStage())
			{
				if (b.getState() == 1)
					setStage(i, false);
				updateWalkers();
				result = true;
				break;
			}
			else
				break;
		}


		return result;
	}

	/**
	 * The name showDialog is kept as it stands, but here it only decides whether updateWalkers
	 * runs, and no dialog is opened. The method reads stage data 1 and 2, so the config needs at
	 * least three stages or the .get() calls below throw.
	 */
	private void setStage(int stage, boolean showDialog)
	{
		// An out-of-range stage is ignored entirely, so currentStage is left unchanged.
		if (stage < ((ArrayList<HashMap<String, Object>>)config.get("stages")).size())
		{
			Log.v(getClass().getName(), "new stage = " + String.valueOf(stage));
			options.put("currentStage", stage);

			String stage1Building = String.valueOf(getStageData(1).get("building"));
			String stage2Building = String.valueOf(getStageData(2).get("building"));

			// For example, moving to stage 2 after the stage-1 building was completed at least
			// once hides the countdown button and removes the card walkers. The drink walkers go
			// away only once the stage-2 building is completed too.
			if (stage > 0 && AchievementManager.getInstance().getCounter("count_total_" + stage1Building) > 0)
			{
				hideWalkerButton();
				clearFirstStageWalkers();
			}

			if (stage > 1 && AchievementManager.getInstance().getCounter("count_total_" + stage2Building) > 0)
				clearSecondStageWalkers();

			if (showDialog)
				updateWalkers();
		}
	}

	private void updateWalkers()
	{
		if (!ServiceLocator.getGameController().isDirty())
		{
			if (!updatingStage)
			{
				updatingStage = true;
				// Both -1 and 0 run the card game. Stage 1 keeps the card game until its own
				// building has been completed at least once, then switches to drink walkers. Stage
				// 2 restores the quest, and any other value spawns nothing.
				switch (getCurrentStage())
				{
					case -1:
					case 0:
						spawnFirstStageWalkers();
						break;
					case 1:
						String stageBuilding = String.valueOf(getStageData(1).get("building"));
						if (AchievementManager.getInstance().getCounter("count_total_" + stageBuilding) == 0)
							spawnFirstStageWalkers();
						else
							spawnSecondStageWalkers();
						break;
					case 2:
						restoreQuestWalkers();
						break;
				}

				updatingStage = false;
			}
		}
	}

	private void spawnSecondStageWalkers()
	{
		// Tops the group up to the stage-1 "count". For example, a count of 5 with 3 alive adds 2,
		// and a zero or negative difference adds none.
		int count = CommonUtils.toInt(getStageData(1).get("count")) - secondStageWalkers.size();
		addSecondStageWalkers(count);
	}

	private void addSecondStageWalkers(int count)
	{
		for (int i = 0; i < count; ++i)
		{
			// The pier is looked up on every pass. Without a pier nothing is spawned, and the next
			// updateWalkers call tries again.
			BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().find("pier");
			if (pier == null)
				continue;

			final BarUnit walker = new BarUnit(pier.getSpawnPoint(), pier, random.nextBoolean());
			// A walker that is not valid or cannot start walking is logged and dropped. This can
			// leave fewer than the wanted count until the next refill.
			if (walker.isValid() && walker.startWalking(0.1f))
			{
				walker.setBadge("badge_sp_leprechaun.png");
				PersonController personController = ServiceLocator.getMapController().getPersonController();
				walker.setListener(new ArrivalListener(){
					@Override
					public void onClick()
					{
						onSecondStageWalkerClicked(walker);
					}

					@Override
					public void onRemove()
					{
						removeSecondStageWalker(walker);
					}
				});

				personController.addPerson(walker);
				secondStageWalkers.add(walker);
			}
			else
				Log.e(getClass().getName(), "could not add second stage walker!");
		}
	}

	public boolean shouldShowHint()
	{
		// True until markHintWindowClicked stores the flag. A missing flag counts as false here.
		return !CommonUtils.toBoolean(options.get("hintButtonWindowClicked"));
	}

	public void markHintWindowClicked()
	{
		options.put("hintButtonWindowClicked", true);
	}

	/**
	 * Picks the hint text by stage. A stage outside -1 to 2 shows the dialog with empty strings.
	 */
	public void showStageHint()
	{
		String title = "";
		String text = "";
		String button = "";

		switch (getCurrentStage())
		{
			case -1:
				title = IslandGameController.getLocalizedStringById(R.string.patrickDayTitle);
				text = IslandGameController.getLocalizedStringById(R.string.patrick15_1st_stage_walker_disabled_text);
				button = IslandGameController.getLocalizedStringById(R.string.patrickGameHintButton);
				break;
			case 0:
				title = IslandGameController.getLocalizedStringById(R.string.leprechauns_title);
				text =  IslandGameController.getLocalizedStringById(R.string.spd15_badge_first_click_msg);
				button = IslandGameController.getLocalizedStringById(R.string.birthdayBasket_event_take_present_button);
				break;

			case 1:
				title = IslandGameController.getLocalizedStringById(R.string.leprechaun);
				text =  IslandGameController.getLocalizedStringById(R.string.patrick_stage2_hint);
				button = IslandGameController.getLocalizedStringById(R.string.birthdayBasket_event_take_present_button);
				break;

			case 2:
				title = IslandGameController.getLocalizedStringById(R.string.theft_title);
				text =  IslandGameController.getLocalizedStringById(R.string.theft_text);
				button = IslandGameController.getLocalizedStringById(R.string.birthdayBasket_event_take_present_button);
				break;
		}

		MessageDialog.show(title, text, button, null, null, null);
	}

	private void onSecondStageWalkerClicked(final BarUnit walker)
	{
		// The first click on a drink walker only shows the hint and resets the combo. No energy is
		// charged and no game starts.
		if (!CommonUtils.toBoolean(options.get("isStage2FirstClickDone")))
		{
			showStageHint();

			setCombo(0);

			options.put("isStage2FirstClickDone", true);
		}
		else
		{
			// clickEnergy is negated, so a configured 3 becomes -3. That signed value is passed to
			// both hasEnergyFor and changeEnergy, and the energy is taken before the window opens.
			int energyCost = -CommonUtils.toInt(getStageData(1).get("clickEnergy"));
			if (!ServiceLocator.getUserProfile().hasEnergyFor(energyCost))
			{
				WindowUtils.showNotEnoughEnergy();
				return;
			}
			ServiceLocator.getUserProfile().changeEnergy(energyCost);

			LeprechaunDrinkWindow.show(getStageData(1), new LeprechaunDrinkWindow.DrinkCallback()
			{
				@Override
				public void onWin()
				{
					// The combo is raised before rewardCombo reads it. For example, going from 5
					// to 6 in stage 1 triggers the combo-6 bonus.
					incrementCombo();
					rewardCombo(walker);
					removeSecondStageWalker(walker);
				}

				@Override
				public void onLose()
				{
					// A lost drink resets the streak, and the walker is removed either way.
					setCombo(0);
					removeSecondStageWalker(walker);
					MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.ups_title),
						IslandGameController.getLocalizedStringById(R.string.patrick15_stage2_fail_text),
						IslandGameController.getLocalizedStringById(R.string.birthdayBasket_event_take_present_button),
						null, null, null);
				}

				@Override
				public void onClose()
				{}
			});
		}
	}

	/**
	 * The walker is released, dropped from the list and removed from the map, then updateWalkers
	 * refills stage 1 up to its count.
	 */
	private void removeSecondStageWalker(BarUnit walker)
	{
		walker.release();
		secondStageWalkers.remove(walker);
		ServiceLocator.getMapController().getPersonController().removePerson(walker);
		updateWalkers();
	}

	private void spawnFirstStageWalkers()
	{
		// The group is rebuilt only when its size differs from "menCount". A full group is left as
		// it is.
		if (firstStageWalkers.size() != CommonUtils.toInt(getStageData(0).get("menCount")))
		{
			clearFirstStageWalkers();

			long now = System.currentTimeMillis() / 1000;
			// firstStageWalkersTimeToShow is in epoch seconds. While it lies in the future, the
			// countdown button is shown instead of walkers.
			long timeLeft = CommonUtils.toLong(options.get("firstStageWalkersTimeToShow")) - now;

			if (timeLeft > 0)
			{
				showWalkerButton();
			}
			else
			{
				// Both lists are cloned because badges are removed from them below, and removing
				// from the config lists themselves would change them for later rounds.
				ArrayList<String> backBadges = (ArrayList<String>)((ArrayList<String>)getStageData(0).get("backBadges")).clone();
				ArrayList<String> hiddenBadges = (ArrayList<String>)((ArrayList<String>)getStageData(0).get("hiddenBadges")).clone();

				HashMap<String, Integer> usedBadges = new HashMap<String, Integer>();

				int hiddenBadgeIndex = CommonUtils.randomInt(0, hiddenBadges.size());
				int backBadgeIndex = CommonUtils.randomInt(0, backBadges.size());

				// Spawns nine walkers in three groups of three. At i = 3 and i = 6 the current
				// back badge is dropped and a new one drawn, the hidden pool is refreshed and the
				// usage counts are reset. Each group therefore shares one back badge, and three
				// groups need at least three back badges.
				for (int i = 0; i < 9; ++i)
				{
					BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().find("pier");
					if (pier == null)
						continue;

					if (i > 0 && i%3 == 0)
					{
						backBadges.remove(backBadgeIndex);
						backBadgeIndex = CommonUtils.randomInt(0, backBadges.size());
						hiddenBadges = (ArrayList<String>)((ArrayList<String>)getStageData(0).get("hiddenBadges")).clone();
						hiddenBadgeIndex = CommonUtils.randomInt(0, hiddenBadges.size());
						usedBadges.clear();
					}

					String badge = (String)backBadges.get(backBadgeIndex);
					String hiddenBadge = pickBadgeForWalker(i, hiddenBadges, hiddenBadgeIndex, usedBadges);
					// Only the first group moves the index to the badge actually chosen, so later
					// first-group picks start from it. Later groups keep the index drawn at the
					// group start.
					if (i < 3)
						hiddenBadgeIndex = hiddenBadges.indexOf(hiddenBadge);
					final BarUnit walker = new BarUnit(pier.getSpawnPoint(), pier, random.nextBoolean());

					if (walker.isValid() && walker.startWalking(0.1f))
					{
						// Tag "1" marks the three walkers of the first group as the winning cards.
						// onFirstStageWalkerClicked checks this tag when a card is revealed.
						String rarity = i < 3 ? "1" : "0";
						walker.setTag(rarity);
						walker.setBadge(badge);
						walker.setHiddenBadge(hiddenBadge);

						PersonController personController = ServiceLocator.getMapController().getPersonController();
						walker.setListener(new ArrivalListener()
						{
							@Override
							public void onClick()
							{
								onFirstStageWalkerClicked(walker);
							}

							@Override
							public void onRemove()
							{
								onFirstStageWalkerRemoved();
							}
						});

						personController.addPerson(walker);
						firstStageWalkers.add(walker);
					}
					else
						Log.e(getClass().getName(), "could not add walker!");
				}
			}
		}
	}

	private void onFirstStageWalkerRemoved()
	{
		updateWalkers();
		Log.v(getClass().getName(), "on1stStageWalkerRemove");
	}

	/**
	 * Until the intro flag is set, a click only shows a message. After that, a walker that has
	 * already been paid for costs nothing, and any other click must spend walkerClickCost. The
	 * first paid click flips the walker and schedules a flip back after four seconds. A click
	 * while it is flipped reveals the card: tag "1" wins the stage bonus and respawns after five
	 * seconds, while any other tag starts the hide period.
	 */
	private void onFirstStageWalkerClicked(final BarUnit walker)
	{
		Resources res = org.cocos2d.h.c.h().b().getResources();

		if (CommonUtils.toBoolean(options.get("firstStageBadgeClicked")))
		{
			if (walker.isPaid() || ServiceLocator.getUserProfile().trySpendEnergy(CommonUtils.toInt(getStageData(0).get("walkerClickCost"))))
			{
				if (walker.isFlipped())
				{
					if (walker.getTag().equals("1"))
					{
						ArrayList<RewardItem> reward = BonusTable.loadByName(String.valueOf(getStageData(0).get("bonus"))).rollDefault();
						ServiceLocator.getServerStore().applyRewards(reward);
						ServiceLocator.getMapController().dropRewards(reward, walker.getPosition());

						// Replaces the executor field; each executor shuts down after its task.
						// updateWalkers is run on the cocos thread after five seconds so the
						// cleared group respawns.
						executor = new ScheduledThreadPoolExecutor(1);
						executor.schedule(new Runnable()
						{
							@Override
							public void run()
							{

								org.cocos2d.h.c.h().f().a(new Runnable()
								{
									@Override
									public void run()
									{
										updateWalkers();
									}
								});
							}
						}, 5000, TimeUnit.MILLISECONDS);
						executor.shutdown();
					}
					else
					{
						MessageDialog.show(res.getString(R.string.patrick15_not_leprechaun_alert_title),
							res.getString(R.string.patrick15_not_leprechaun_alert_text),
							res.getString(R.string.birthdayBasket_event_take_present_button), null);
						// For example, a walkerHidePeriod of 600 at a current time of 1000 stores
						// 1600, and the button then counts down 600 seconds.
						options.put("firstStageWalkersTimeToShow", System.currentTimeMillis() / 1000 + CommonUtils.toInt(getStageData(0).get("walkerHidePeriod")));
						showWalkerButton();
					}

					// The whole group is removed after any reveal, win or loss. A new group then
					// comes from the scheduled respawn or the expired countdown.
					clearFirstStageWalkers();
				}
				else
				{
					walker.flip();
					walker.setPaid(true);

					executor = new ScheduledThreadPoolExecutor(1);
					executor.schedule(new Runnable()
					{
						@Override
						public void run()
						{
							ServiceLocator.getGameController().runOnGameThread(new Runnable()
							{
								@Override
								public void run()
								{
									walker.flip();
								}
							});

						}
					}, 4000, TimeUnit.MILLISECONDS);
					// shutdown lets the already scheduled flip-back still run, then ends the
					// thread.
					executor.shutdown();
				}
			}
			else
				WindowUtils.showNotEnoughEnergy();
		}
		else
		{
			// Before the intro click, stage -1 shows the disabled text with a button that opens
			// the info for spd_harper_fountain. Any other stage stores the intro flag instead.
			if (getCurrentStage() == -1)
			{
				MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.patrickDayTitle), IslandGameController.getLocalizedStringById(R.string.patrick15_1st_stage_walker_disabled_text), res.getString(R.string.patrickGameHintButton), new MessageDialog.Callback() {
					@Override
					public void onClick()
					{
						BuildingInfoWindow.showInfo("spd_harper_fountain");
					}
				}, null, null, null);
			}
			else
			{
				options.put("firstStageBadgeClicked", true);
				MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.leprechauns_title), IslandGameController.getLocalizedStringById(R.string.spd15_badge_first_click_msg), IslandGameController.getLocalizedStringById(R.string.birthdayBasket_event_take_present_button), null);
			}
		}
	}

	/**
	 * Any previous button is removed first. The button and the countdown label are added only when
	 * getVisitMode() returns 0.
	 */
	protected void showWalkerButton()
	{
		hideWalkerButton();
		if (ServiceLocator.getGameController().getVisitMode() == 0)
		{
			class ShowReturnDialog extends IslandInfoPanel.ClickAction
			{
				@Override
				public void onClick()
				{
					showWalkersReturnDialog(false);
				}
			}

			IslandInfoPanel.ClickAction click = new ShowReturnDialog();
			org.cocos2d.m.d point = org.cocos2d.m.d.a(-190, -100);
			leprechaunButtonId = IslandScene.getInstance().getSidePanel().addButton("button_leprechaun_norm.png", "button_leprechaun_on.png", point, click);

			long timeLeft = CommonUtils.toLong(options.get("firstStageWalkersTimeToShow")) - (System.currentTimeMillis() / 1000);
			// The remaining seconds are narrowed to int before formatting.
			String timeStr = CommonUtils.formatClockTime((int)timeLeft);

			timerLabelId = IslandScene.getInstance().getSidePanel().addLabel(timeStr,"clock_panel.png", point, 1);
			d_2.a().a(new org.cocos2d.a.f()
			{
				@Override
				public void a(float dt)
				{
					org.cocos2d.g.b label = IslandScene.getInstance().getSidePanel().getNode(timerLabelId);
					if (label != null)
					{
						// While the remaining time is zero or more, the clock label text is
						// updated. Once it turns negative, for example a stored 1600 at a current
						// time of 1601, the walkers respawn, the button is hidden, and the time is
						// reset to 0 so later checks see it as past.
						long timeLeft = (CommonUtils.toLong(options.get("firstStageWalkersTimeToShow")) - (System.currentTimeMillis() / 1000));
						if (timeLeft >= 0)
						{
							String newTimeStr = CommonUtils.formatClockTime((int)timeLeft);
							if (newTimeStr != null && newTimeStr.length() > 0)
							{
								org.cocos2d.h.f parent = label.getParent();
								if (parent != null && parent.getParent() != null)
								{
									org.cocos2d.h.d clock = (org.cocos2d.h.d)label.getChildByTag(1);
									clock.a(newTimeStr);
								}
							}
						}
						else
						{
							updateWalkers();
							hideWalkerButton();
							options.put("firstStageWalkersTimeToShow", 0);
						}
					}
				}
			}, this, 1,false);

			IslandScene.getInstance().getSidePanel().getButton(leprechaunButtonId).runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(
				org.cocos2d.a.d.m.a(0.5f, 1.2f),
				org.cocos2d.a.d.m.a(0.5f, 1.0f))));
		}
	}

	/**
	 * The ids are copied to finals before the removal is queued. A showWalkerButton that runs
	 * right after this overwrites the fields, and the queued callback still removes only the old
	 * nodes.
	 */
	protected void hideWalkerButton()
	{
		if (IslandScene.getInstance().getSidePanel().getButton(leprechaunButtonId) != null)
		{
			final int buttonId = leprechaunButtonId;
			final int labelId = timerLabelId;
			org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2()
			{
				@Override
				public void a(GL10 gl)
				{
					IslandScene.getInstance().getSidePanel().removeButton(buttonId);
					IslandScene.getInstance().getSidePanel().removeNode(labelId);
			   }
			});
		}
	}

	/**
	 * Paying walkersReturnCost, or passing free, clears the countdown and respawns the card
	 * walkers at once. A failed energy spend shows the not-enough-energy window.
	 */
	private void showWalkersReturnDialog(final boolean free)
	{
		Resources res = org.cocos2d.h.c.h().b().getResources();

		String buttonTitle = String.format(IslandGameController.getLocalizedStringById(R.string.energy_apply_count_text), CommonUtils.toInt(getStageData(0).get("walkersReturnCost")));
		MessageDialog.show(res.getString(R.string.patrick15_hurry_leprechauns_title), res.getString(R.string.patrick15_hurry_leprechauns_text), buttonTitle, new MessageDialog.Callback(){
			@Override
			public void onClick()
			{
				if (free || ServiceLocator.getUserProfile().trySpendEnergy(CommonUtils.toInt(getStageData(0).get("walkersReturnCost"))))
				{
					hideWalkerButton();
					options.put("firstStageWalkersTimeToShow", 0);
					d_2.a().d(this);
					updateWalkers();
					SoundManager.playEffect(R.raw.badge_takeover);
				}
				else
					WindowUtils.showNotEnoughEnergy();
			}
		}, res.getString(R.string.disagreeText), null);
	}

	/**
	 * In the first group the notTargetBadge is never kept at the current index: it is removed from
	 * the pool and another badge is drawn. In later groups the notTargetBadge may appear once and
	 * any other badge twice, and past that it is removed and a random replacement is drawn. For
	 * example, with the index on "x" in group two, walkers 3 and 4 get "x" and walker 5 draws
	 * another badge.
	 */
	private String pickBadgeForWalker(int index, ArrayList<String> badges, int badgeIndex, HashMap<String, Integer> usedBadges)
	{
		String badge;
		String ignoreBadge = String.valueOf(getStageData(0).get("notTargetBadge"));

		if (index < 3)
		{
			if (badges.get(badgeIndex).equals(ignoreBadge))
			{
				badges.remove(badgeIndex);
				// The new index only reaches the local copy; the caller finds the chosen badge
				// again by value.
				badgeIndex = CommonUtils.randomInt(0, badges.size());
			}
			badge = badges.get(badgeIndex);
		}
		else
		{
			badge = badges.get(badgeIndex);
			if (badge.equals(ignoreBadge))
			{
				if (CommonUtils.toInt(usedBadges.get(badge)) < 1)
					usedBadges.put(badge, CommonUtils.toInt(usedBadges.get(badge)) + 1);
				else
				{
					badges.remove(badge);

					int newIndex = CommonUtils.randomInt(0, badges.size());
					usedBadges.put(badge, CommonUtils.toInt(usedBadges.get(badge)) + 1);
					badge = badges.get(newIndex);
				}
			}
			else if (CommonUtils.toInt(usedBadges.get(badge)) < 2)
			{
				usedBadges.put(badge, CommonUtils.toInt(usedBadges.get(badge)) + 1);
			}
			else
			{
				badges.remove(badge);
				int newIndex = CommonUtils.randomInt(0, badges.size());
				usedBadges.put(badge, CommonUtils.toInt(usedBadges.get(badge)) + 1);
				badge = badges.get(newIndex);
			}
		}
		return badge;
	}

	/**
	 * Releases each walker and removes it from the map before the list is emptied, so no sprite
	 * outlives its reference here.
	 */
	private void clearFirstStageWalkers()
	{
		PersonController personController = ServiceLocator.getMapController().getPersonController();
		for (BarUnit w : firstStageWalkers)
		{
			w.release();
			personController.removePerson(w);
		}
		firstStageWalkers.clear();
	}

	private void clearSecondStageWalkers()
	{
		PersonController personController = ServiceLocator.getMapController().getPersonController();
		for (BarUnit w : secondStageWalkers)
		{
			w.release();
			personController.removePerson(w);
		}
		secondStageWalkers.clear();
	}

	/**
	 * Undoes everything the event placed: the pier badge, all walker groups, the countdown button,
	 * the stored quest sequence and the quest walkers. It also removes the configured
	 * "removeResources" from the warehouse when that list exists.
	 */
	private void resetEvent()
	{
		BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().find("pier");
		if (pier != null)
			pier.removeBadge();

		clearFirstStageWalkers();
		clearSecondStageWalkers();
		hideWalkerButton();
		resetBadgeSequence();

		clearQuestWalkers();

		if (getRemoveResources() != null)
			ServiceLocator.getUserProfile().getWarehouse().removeResources(getRemoveResources());
	}

	private void updateCloverPier()
	{
		updateCloverPierInternal();
	}

	/**
	 * Adds the rotating clover badge to the pier once. It is skipped while the controller is
	 * dirty, when there is no pier, or when the pier already has a badge. Clicking the clover
	 * shows the event timer.
	 */
	protected void updateCloverPierInternal()
	{
		BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().find("pier");
		if (ServiceLocator.getGameController().isDirty() || pier == null || pier.hasBadge())
			return;

		pier.showBadge("pier_clover.png", true,  new ArrivalListener() {
				@Override
				public void onClick()
				{
					updateEventTimer();
				}
				@Override
				public void onRemove()
				{

				}
			});

		ClickableNode clover = pier.getBadgeNode();
		if (clover != null)
		{
			clover.runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.l.a(5, 360)));
		}
	}

	private void onBuildingPlaced(HashMap<String, Object> data)
	{
		Boolean placed = (Boolean) data.get("placed");
		Integer state = (Integer)data.get("state");

		// Only a placement that succeeded with state 2 counts, and any missing value aborts.
		if (placed == null || !placed || state == null || state != 2)
			return;

		Building b = (Building)data.get("building");
		String mapBuilding = b.getObjectId();

		int currentStage = getCurrentStage();
		int i = findStageIndex(mapBuilding);
		// Example: at stage -1, placing the stage-0 building gives i = 0, so upStage is false and
		// nothing changes. Placing the stage-1 building gives i = 1, which is greater than -1, so
		// setStage(1, false) runs without a respawn. An unknown building returns -2 and is
		// ignored.
		boolean upStage = !(currentStage == -1 && i <= 0);

		if (upStage && i != -2 && i > currentStage)
			setStage(i, false);
	}


	private void onBuildingBuilt(Building building)
	{
		int i = findStageIndex(building.getObjectId());
		int currentStage = getCurrentStage();
		// Unlike a placement, completing a building at or above the current stage also respawns
		// the walkers through showDialog = true.
		if (i != -2 && i >= currentStage)
			setStage(i, true);

		if (building.getObjectId().equals("spd_harper_fountain"))
			MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.new_mini_game_alert_title), IslandGameController.getLocalizedStringById(R.string.new_mini_game_alert_text), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
	}

	private ArrayList<String> getBadgeSequence()
	{
		// Returns the stored list object itself when present, so callers mutate the saved sequence
		// in place. When the key is absent, a new unsaved list is returned.
		return options.containsKey("badgeSequence") ? (ArrayList<String>)options.get("badgeSequence") : new ArrayList<String>();
	}

	private void setBadgeSequence(ArrayList<String> seq)
	{
		options.put("badgeSequence", seq);
	}

	private void resetBadgeSequence()
	{
		options.put("badgeSequence", new ArrayList<String>());
	}

	private void appendBadge(String badge)
	{
		ArrayList<String> seq = getBadgeSequence();
		seq.add(badge);
		// Needed for the first append, when getBadgeSequence returned a fresh list that is not yet
		// in options.
		setBadgeSequence(seq);
	}

	private void removeBadgeAt(int index)
	{
		ArrayList<String> seq = getBadgeSequence();
		// An index past the end leaves the sequence unchanged.
		if (index < seq.size())
		{
			seq.remove(index);
			setBadgeSequence(seq);
		}
	}

	private void generateBadgeSequence()
	{
		resetBadgeSequence();
		ArrayList<String> sequence = (ArrayList<String>)getStageData(2).get("badge_sequence");
		ArrayList<Integer> badgeCountAtCombo = (ArrayList<Integer>)getStageData(2).get("badge_count_at_combo");
		ArrayList<Integer> sequenceCountsAtCombo = (ArrayList<Integer>)getStageData(2).get("sequence_size");
		// The combo is clamped into the config arrays. For example, with sequence_size [3,4,5],
		// badge_count_at_combo [2,3,4] and combo 7, index 2 gives five badges drawn from the first
		// four entries of badge_sequence. badge_count_at_combo must be positive and no larger than
		// badge_sequence, because Random.nextInt needs a positive bound.
		int index = Math.max(0, Math.min(getCombo(), sequenceCountsAtCombo.size() - 1));
		int sequenceSize = CommonUtils.toInt(sequenceCountsAtCombo.get(index));
		int badgesTotal = CommonUtils.toInt(badgeCountAtCombo.get(index));
		Random rnd = new Random();

		for (int i = 0; i < sequenceSize; ++i)
		{
			String badge = sequence.get(rnd.nextInt(badgesTotal));
			appendBadge(badge);
		}
	}

	private void startQuestSequence(final BarUnit person)
	{
		// Cancels tasks left from an earlier replay so two sequences never flip the quest man at
		// once.
		if (executor != null)
			executor.shutdownNow();

		questSequenceRunning = true;

		executor = new ScheduledThreadPoolExecutor(1);

		// Schedules size + 1 tasks one second apart. For three badges they run at 0, 1000, 2000
		// and 3000 ms: the first three show badges 0 to 2 on the quest man, and the last replaces
		// him with one walker per badge.
		for (int i = 0; i <= getBadgeSequence().size(); ++i)
		{
			final int index = i;
			executor.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					ServiceLocator.getGameController().runOnGameThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The size is read when the task runs, not when it was scheduled, so
							// the last task is the one whose index equals the current length.
							if (index == getBadgeSequence().size())
							{
								removeQuestMan();
								clearQuestWalkerSprites();
								for (String badge : getBadgeSequence())
									spawnQuestWalker(badge);
								questSequenceRunning = false;
							}
							else
							{
								if (questManWalker != null)
								{
									if (index == 0)
										questManWalker.setHiddenBadge(getBadgeSequence().get(index) + ".png");
									else
									{
										// From the second step on, the front face shows the
										// previous badge and the hidden face the next, so each
										// flip reveals the next entry.
										questManWalker.setBadge(getBadgeSequence().get(index - 1) + ".png");
										questManWalker.setHiddenBadge(getBadgeSequence().get(index) + ".png");
									}
									questManWalker.flip();
									questManWalker.playFlipAnimation();
								}
							}
						}
					});
				}
			}, i * 1000, TimeUnit.MILLISECONDS);
		}
	}

	private void removeQuestWalker(BarUnit walker)
	{
		walker.release();
		questWalkers.remove(walker);
		ServiceLocator.getMapController().getPersonController().removePerson(walker);
	}

	private void removeQuestMan()
	{
		if (questManWalker != null)
		{
			questManWalker.release();
			ServiceLocator.getMapController().getPersonController().removePerson(questManWalker);
			questManWalker = null;
		}
	}

	private void onQuestManClicked(final BarUnit walker)
	{
		// Clicks during a replay are ignored.
		if (!questSequenceRunning)
		{
			boolean isFirstClick = CommonUtils.toBoolean(options.get("isFirstClickDone"));
			// The very first click shows the theft intro and resets the combo, and the sequence
			// starts only after OK. Later clicks must pay the stage-2 "energy" first.
			if (!isFirstClick)
			{
				String title = IslandGameController.getLocalizedStringById(R.string.theft_title);
				String text = IslandGameController.getLocalizedStringById(R.string.theft_text);
				String button = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

				setCombo(0);

				MessageDialog.show(title, text, button, new MessageDialog.Callback() {
					@Override
					public void onClick()
					{
						generateBadgeSequence();
						startQuestSequence(walker);
					}
				}, null, null);
			}
			else
			{
				int energy = getQuestEnergyCost();
				if (!ServiceLocator.getUserProfile().hasEnergyFor(-energy))
				{
					WindowUtils.showNotEnoughEnergy();
					return;
				}

				ServiceLocator.getUserProfile().changeEnergy(-energy);
				generateBadgeSequence();
				startQuestSequence(walker);
			}
			// Set after either branch, so only the first click ever gets the intro.
			options.put("isFirstClickDone", true);
		}
	}

	private void spawnQuestWalker(String badge)
	{
		BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().find("pier");
		Random rnd = new Random();
		if (pier != null)
		{
			final BarUnit walker = new BarUnit(pier.getSpawnPoint(), pier, rnd.nextBoolean());

			if (walker.isValid() && walker.startWalking(0.1f))
			{
				// The tag has the form "questWalker;<badge>", which onQuestWalkerClicked splits on
				// ';'. A badge name that contains ';' gives more than two parts, and clicks on
				// that walker are then ignored.
				walker.setTag("questWalker;" + badge);
				walker.setBadge(badge + ".png");

				PersonController personController = ServiceLocator.getMapController().getPersonController();
				walker.setListener(new ArrivalListener(){
					@Override
					public void onClick()
					{
						onQuestWalkerClicked(walker);
					}

					@Override
					public void onRemove()
					{

					}
				});

				personController.addPerson(walker);
				questWalkers.add(walker);
			}
		}
	}

	private void spawnQuestMan()
	{
		// Only one quest man exists at a time, and an existing one is removed before a new one is
		// made.
		if (questManWalker != null)
			removeQuestMan();

		BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().find("pier");
		Random rnd = new Random();
		if (pier != null)
		{
			final BarUnit walker = new BarUnit(pier.getSpawnPoint(), pier, rnd.nextBoolean());

			if (walker.isValid() && walker.startWalking(0.1f))
			{
				walker.setTag("questMan");
				walker.setBadge(getQuestBadge() + ".png");

				PersonController personController = ServiceLocator.getMapController().getPersonController();
				walker.setListener(new ArrivalListener(){
					@Override
					public void onClick()
					{
						onQuestManClicked(walker);
					}

					@Override
					public void onRemove()
					{

					}
				});

				personController.addPerson(walker);
				questManWalker = walker;
			}
		}
	}

	private void restoreQuestWalkers()
	{
		ArrayList<String> seq = getBadgeSequence();
		// An empty sequence means no round is in progress, so the quest man is shown. Otherwise a
		// round saved in options is resumed with one walker per remaining badge.
		if (seq.size() == 0)
			spawnQuestMan();
		else
		{
			for (String badge : seq)
				spawnQuestWalker(badge);
		}
	}

	private int getCombo()
	{
		// A missing combo reads as 0 through CommonUtils.toInt.
		return CommonUtils.toInt(options.get("combo"));
	}

	public void setCombo(int combo)
	{
		options.put("combo", combo);
	}

	private void incrementCombo()
	{
		setCombo(getCombo() + 1);
	}

	// a broken sequence resets the combo, a finished one raises it
	private void finishQuestRound(boolean resetSuccess)
	{
		if (resetSuccess)
			setCombo(0);
		else
			incrementCombo();

		// The sequence is emptied before the new quest man appears, so a later restoreQuestWalkers
		// also spawns the man rather than walkers.
		resetBadgeSequence();
		clearQuestWalkerSprites();
		removeQuestMan();
		spawnQuestMan();
	}

	private void clearQuestWalkerSprites()
	{
		if (questWalkers != null)
		{
			for (BarUnit walker : questWalkers)
			{
				walker.release();
				ServiceLocator.getMapController().getPersonController().removePerson(walker);
			}

			questWalkers.clear();
		}
	}

	private void onQuestWalkerClicked(BarUnit walker)
	{
		if (walker != null)
		{
			String temp = walker.getTag();
			String[] values = temp.split(";");
			// A walker whose tag is not in the "questWalker;badge" form, or a click with an empty
			// sequence, is ignored.
			if (values.length != 2 || getBadgeSequence() == null || getBadgeSequence().size() <= 0)
				return;

			String type = values[0];
			String badge = values[1];

			if (type.equals("questWalker"))
			{
				// Only the head of the sequence is accepted. For example, with [a, b], clicking a
				// leaves [b] and pays click_bonus, and clicking b first shows the error and starts
				// a new round with combo 0.
				if (badge.equals(getBadgeSequence().get(0)))
				{
					removeBadgeAt(0);
					removeQuestWalker(walker);

					if (getBadgeSequence().size() == 0)
					{
						finishQuestRound(false);
						// rewardCombo runs after finishQuestRound has raised the combo, so it sees
						// the new count. The removed walker's position is still used for the drop.
						rewardCombo(walker);
					}
					else
						rewardQuestWalker(walker);
				}
				else
				{
					showQuestWalkerNotFound();
					finishQuestRound(true);
				}
			}
		}
	}

	private void rewardQuestWalker(BarUnit walker)
	{
		ArrayList<RewardItem> reward = BonusTable.loadByName((String)getStageData(2).get("click_bonus")).rollDefault();
		ServiceLocator.getServerStore().applyRewards(reward);
		ServiceLocator.getGameController().getRewardController().dropRewards(reward, walker.getPosition());
	}

	private void showQuestWalkerNotFound()
	{
		MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.ups_title), IslandGameController.getLocalizedStringById(R.string.patrick_quest_walker_not_found_text), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
	}

	private void rewardCombo(BarUnit walker)
	{
		// Stage 1 gives a special chest at combo 6 and stage 2 at combo 8. Any stage at 12 or more
		// resets the combo and sets the stage's combo achievement, and all other counts pay the
		// stage's full_bonus. The bonus and string names use the stage + 1 numbering.
		ArrayList<RewardItem> reward = null;

		String title;
		String text;
		String renderedRewardTitle;

		Bitmap background = null;

		try
		{
			// The background is picked by the combo before any reset, and a load failure leaves it
			// null.
			background = ServiceLocator.getAssetLoader().loadBitmap("icons/progress_bar/radian_progress_" + getCombo() + ".png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (getCombo() == 6 && getCurrentStage() == 1)
		{
			reward = BonusTable.loadByName("bonus_sp_stage_2_combo_6").rollDefault();
			title = IslandGameController.getLocalizedStringById(R.string.patrick_stage2_reward_combo_6_title);
			text = IslandGameController.getLocalizedStringById(R.string.patrick_stage2_reward_combo_6_text);
		}
		else if (getCombo() == 8 && getCurrentStage() == 2)
		{
			reward = BonusTable.loadByName("bonus_sp_stage_3_combo_8").rollDefault();
			title = IslandGameController.getLocalizedStringById(R.string.patrick_quest_walker_reward_combo_8_title);
			text = IslandGameController.getLocalizedStringById(R.string.patrick_quest_walker_reward_combo_8_text);
		}
		else if (getCombo() >= 12)
		{
			// The combo is reset before the title below is built. For example, combo 12 in stage 2
			// loads bonus_sp_stage_3_combo_12, sets count_spd15_stage3_combo and shows "0/12".
			setCombo(0);
			reward = BonusTable.loadByName("bonus_sp_stage_" + (getCurrentStage() + 1) + "_combo_12").rollDefault();
			title = IslandGameController.getLocalizedStringByKey("patrick_stage" + (getCurrentStage() + 1) + "_reward_combo_12_title");
			text = IslandGameController.getLocalizedStringByKey("patrick_stage" + (getCurrentStage() + 1) + "_reward_combo_12_text");

			AchievementManager.getInstance().setCounter(1, "count_spd15_stage" + (getCurrentStage() + 1) + "_combo");
		}
		else
		{
			reward = BonusTable.loadByName((String)getStageData(getCurrentStage()).get("full_bonus")).rollDefault();
			title = IslandGameController.getLocalizedStringById(R.string.boss_victory);
			text = IslandGameController.getLocalizedStringByKey("patrick_stage" + (getCurrentStage() + 1) + "_walker_reward_text");
		}

		ServiceLocator.getServerStore().applyRewards(reward);
		ServiceLocator.getGameController().getRewardController().dropRewards(reward, walker.getPosition());

		String amount = IslandGameController.getLocalizedStringById(R.string.patrick_stage3_reward_combo_12_title);
		// Drops the last character of the localized string, then appends a line break, the combo
		// and "/12". For example, combo 6 ends in "6/12".
		renderedRewardTitle = amount.substring(0, amount.length() - 1) + "\n " + String.valueOf(getCombo()) + "/12";

		ChestRewardDialog.show(reward,
							   title,
							   text,
							   background,
							   null,
							   IslandGameController.getLocalizedStringById(R.string.getReward),
							   true,
							   false,
							   renderedRewardTitle
							  );
	}

	private String getQuestBadge()
	{
		return (String)getStageData(2).get("badge");
	}

	private int getQuestEnergyCost()
	{
		return CommonUtils.toInt(getStageData(2).get("energy"));
	}

	private ArrayList<String> getRemoveResources()
	{
		// May be null when the config has no such entry, and resetEvent checks for that.
		return (ArrayList<String>)config.get("removeResources");
	}
}
