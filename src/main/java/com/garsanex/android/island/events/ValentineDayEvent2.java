/*
 * Runs the Valentine event's matching game with walkers on the pier. setStatus(0) subscribes to
 * map-loaded, building-placed, building-built and island-loading bus events, then calls
 * resetStage, which picks the stage from buildings on the map and spawns pairs of BarUnit walkers
 * that share an id and badge. Tapping a walker costs one energy and flips its badge. A second tap
 * on a walker with the same id gives the stage resource, may drop letters or energy, and plays a
 * meet animation; a mismatch flips both badges back after a delay. Progress lives in the inherited
 * options map under currentStage, stageClicked and activeCount. The static config supplies stages,
 * badges, probabilities and timings.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.ValentineWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.creatures.BarUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ValentineDayEvent2 extends BaseEvent implements EventHandler {

	/**
	 * The listeners are kept in fields so that setStatus(1 or 2) removes the same instances that
	 * setStatus(0) registered.
	 */
	private EventListener mapLoadedListener;
	private EventListener placeBuildingListener;
	private EventListener buildingBuiltListener;
	private EventListener islandLoadingListener;

	/**
	 * Holds the walkers that spawnWalkerPair and onWalkerRemoved added; clearWalkers releases each
	 * one and empties the list.
	 */
	private ArrayList<BarUnit> activeWalkers = new ArrayList<BarUnit>();
	/**
	 * A ScheduledThreadPoolExecutor cannot take new tasks after shutdownNow, so every timer
	 * restart below builds a fresh executor.
	 */
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	/**
	 * These fields hold the walkers whose badges are open in the current selection, and are null
	 * when nothing is selected.
	 */
	private BarUnit firstWalker;
	private BarUnit secondWalker;

	/**
	 * Read once at class load from the "valentine_day" entry. The getters below cast and unbox its
	 * values directly, so every key they read must be present with the expected type.
	 */
	public static HashMap<String, Object> config = (HashMap<String, Object>) GameConfig.getEvents().get("valentine_day");

	public ValentineDayEvent2(int id, HashMap<String, Object> params) {
		super(id, params);
	}

	@Override
	public String getName2() {
		return "valentine_day";
	}

	/**
	 * -1 means no stage is unlocked yet. The stage-config helpers treat -1 as stage 0.
	 */
	private int getCurrentStage() {
		Integer stage = (Integer) options.get("currentStage");
		return stage == null ? -1 : stage;
	}

	/**
	 * Counts the walkers matched in the current stage: each pair adds 2, and setStage resets it to
	 * 0.
	 */
	private int getStageClicked() {
		Integer clicked = (Integer) options.get("stageClicked");
		return clicked == null ? 0 : clicked;
	}

	/**
	 * createWalker adds one to this count, removeWalker subtracts one, and clearWalkers sets it to
	 * 0.
	 */
	private int getActiveCount() {
		Integer count = (Integer) options.get("activeCount");
		return count == null ? 0 : count;
	}

	/**
	 * Always gives a letter when needDrop is true; otherwise it gives one with the configured
	 * probability, so 0.25 gives about one pair in four. The item goes into the inventory here,
	 * and the animation only shows it.
	 */
	private boolean rollLetterDrop(boolean needDrop) {
		boolean result = needDrop || Math.random() < getLetterDropProb();
		if (result) {
			ServiceLocator.getUserProfile().getInventory().addItem("letter", 1L);
		}
		return result;
	}

	/**
	 * Uses the same rule as the letter roll, but adds energyDropCount energy directly to the
	 * profile.
	 */
	private boolean rollEnergyDrop(boolean needDrop) {
		boolean result = needDrop || Math.random() < getEnergyDropProb();
		if (result) {
			ServiceLocator.getUserProfile().addEnergy(getEnergyDropCount());
		}
		return result;
	}

	/**
	 * The walk animation calls this with its sprite, and it removes the sprite from the
	 * status-layer node found the same way as when runWalkerMeetAnimation added it.
	 */
	public void removeFromStatusLayer(Object sprite) {
		org.cocos2d.h.g spriteRef = (org.cocos2d.h.g) sprite;
		ServiceLocator.getGridState().getLayer("status_layer").getNodeFor(spriteRef.p()).removeChild(spriteRef, true);
	}

	@SuppressWarnings("unchecked")
	public void applyRewardEffects(Object sender, Object data) {
		
		org.cocos2d.h.f senderRef = (org.cocos2d.h.f) sender;
		
		if (data != null) {
			HashMap<String, Object> options = (HashMap<String, Object>) data;
			String resource = (String) options.get("resource");
			ServiceLocator.getMapController().spawnDrop(1, "resource", resource, senderRef.getPositionRef());
			
			Integer letterCount = (Integer) options.get("letter");
			if (letterCount != null) {
				ServiceLocator.getMapController().spawnDrop(letterCount, "resource", "letter", senderRef.getPositionRef());
			}
				
			Integer energyCount = (Integer) options.get("energy");
			if (energyCount != null) {
				ServiceLocator.getMapController().spawnDrop(energyCount, 
						"energy", null, senderRef.getPositionRef());
			}
				
			String effect = (String) options.get("effect");
			if (effect != null) {
				if (effect.equals("heart")) {
					MapEffects.showHearts(senderRef.getPositionRef());
				} else if (effect.equals("bomb")) {
					MapEffects.showBurst(senderRef.getPositionRef(), "heartBig.png");
				}
			}
		}
	}

	/**
	 * Both walkers' sprites stop their actions and leave their walkers, then go into the status
	 * layer at their current positions. The animation therefore plays on sprites that the walkers
	 * removed next by handlePairClick no longer own. Each sprite moves to a destination computed
	 * from both positions.
	 */
	private void runWalkerMeetAnimation(HashMap<String, Object> data) {
		org.cocos2d.h.g left = firstWalker.getSprite();
		org.cocos2d.h.g right = secondWalker.getSprite();
		
		org.cocos2d.m.d leftPosition = left.getPosition();
		org.cocos2d.m.d rightPosition = right.getPosition();
		org.cocos2d.m.d destination = org.cocos2d.m.d.d(leftPosition, rightPosition);
		
		left.stopAllActions();
		right.stopAllActions();
		
		left.setScale(1.0f);
		right.setScale(1.0f);
		
		left.setPosition(leftPosition);
		right.setPosition(rightPosition);
		
		firstWalker.detachSprite();
		secondWalker.detachSprite();
		
		ServiceLocator.getGridState().getLayer("status_layer").getNodeFor(left.p()).addChild(left);
		ServiceLocator.getGridState().getLayer("status_layer").getNodeFor(right.p()).addChild(right);
		
		float distance = org.cocos2d.m.d.f(leftPosition, destination);
		// The duration is the measured value divided by 700, so a value of 350 gives a 0.5 second
		// move.
		float duration = distance / 700.0f;
		
		org.cocos2d.a.d.j moveLeft = org.cocos2d.a.d.j.b(duration, destination);
		org.cocos2d.a.d.j moveRight = org.cocos2d.a.d.j.b(duration, destination);
		// Both sequences share this removal callback. Only the right walker's sequence also
		// carries addReward, so the rewards appear once per pair.
		org.cocos2d.a.c.b removeSprite = org.cocos2d.a.c.b.b(new NoOpCallback() {
			public void invoke(Object sender) {
				removeFromStatusLayer(sender);
			}
			
		}, "invoke");
		org.cocos2d.a.c.c addReward = org.cocos2d.a.c.c.a(new NoOpCallback() {
			public void invoke(Object sender, Object data) {
				applyRewardEffects(sender, data);
			}
		}, "invoke", data);
		
		org.cocos2d.a.d.n walkLeft = org.cocos2d.a.d.n.a(moveLeft, removeSprite);
		org.cocos2d.a.d.n walkRight = org.cocos2d.a.d.n.a(moveRight, removeSprite, addReward);
		
		left.runAction(walkLeft);
		right.runAction(walkRight);
	}

	/**
	 * The local activeCount is the count after the two removeWalker calls below, which each
	 * subtract one from the stored count. With 4 walkers active it becomes 2 and the pair is not
	 * the last; with 2 active it becomes 0, so lastPair is true.
	 */
	private void handlePairClick() {
		int stageClicked = getStageClicked() + 2;
		int activeCount = getActiveCount() - 2;
		options.put("stageClicked", stageClicked);
		String resource = getStageResource(getCurrentStage());
		ServiceLocator.getUserProfile().getInventory().addItem(resource, 1L);
		HashMap<String, Object> animationOptions = new HashMap<String, Object>();
		animationOptions.put("resource", resource);
		boolean lastPair = activeCount <= 0;
		// The last pair always gives a letter. It gives energy only when needEnergyDropAtLast is
		// set; otherwise energy drops by chance.
		if (rollLetterDrop(lastPair)) {
			animationOptions.put("letter", 1);
		}
		if (rollEnergyDrop(lastPair && getNeedEnergyDropAtLast())) {
			animationOptions.put("energy", getEnergyDropCount());
		}
		if (lastPair) {
			animationOptions.put("effect", "heart");
		} else {
			animationOptions.put("effect", "bomb");
		}
		// The animation must start before removeWalker runs, because it takes the sprites from
		// firstWalker and secondWalker, which are cleared afterwards.
		runWalkerMeetAnimation(animationOptions);
		removeWalker(firstWalker);
		removeWalker(secondWalker);
		firstWalker = null;
		secondWalker = null;
		// The stage's achievement counter is optional: a stage without "achiCounter" skips it.
		String achiCounter = getStageAchiCounter(getCurrentStage());
		if (achiCounter != null) {
			AchievementManager.getInstance().increaseCounter(1L, achiCounter);
		}
		// After the last pair, refreshWalkers runs 3 seconds later. activeCount is then 0, so it
		// spawns the stage's full menCount again.
		if (lastPair) {
			scheduler = new ScheduledThreadPoolExecutor(1);
			scheduler.schedule(new Runnable() {
				public void run() {
					org.cocos2d.h.c.h().f().a(new Runnable() {
						public void run() {
							refreshWalkers();
						}
					});
				}				
			}, 3000, TimeUnit.MILLISECONDS);
		}
		SoundManager.playEffect(R.raw.pair_clicked);
	}

	/**
	 * Stage -1 reads the first stage's menCount, so walkers still appear before any stage is
	 * unlocked, and tapping them shows the disabled dialog.
	 */
	private int getMenCount(int stage) {
		stage = stage == -1 ? 0 : stage;
		HashMap<String, Object> stageConfig = getStageConfig(stage);
		return (Integer) stageConfig.get("menCount");
	}

	private double getLetterDropProb() {
		return (Double) config.get("letterDropProb");
	}

	private double getEnergyDropProb() {
		return (Double) config.get("energyDropProb");
	}

	private int getEnergyDropCount() {
		return (Integer) config.get("energyDropCount");
	}

	private int getOpenBadgePeriod() {
		return (Integer) config.get("openBadgePeriod");
	}

	private int getSecondBadgeDelay() {
		return (Integer) config.get("secondBadgeDelay");
	}

	private boolean getNeedEnergyDropAtLast() {
		return (Boolean) config.get("needEnergyDropAtLast");
	}

	/**
	 * Maps -1 to 0 and returns null for an index past the end of the stage list. The resource,
	 * counter, building and badge helpers read keys from the returned map.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getStageConfig(int stage) {
		ArrayList<Object> stages = (ArrayList<Object>) config.get("stages");
		if (stage == -1) {
			stage = 0;
		}
		return stage < stages.size() ? (HashMap<String, Object>) stages.get(stage) : null;
	}
	
	@SuppressWarnings("unchecked")
	private int findStageByBuilding(String buildingId) {
		ArrayList<Object> stages = (ArrayList<Object>) config.get("stages");
		for (int i = stages.size() - 1; i >= 0; i--) {
			HashMap<String, Object> stageConfig = (HashMap<String, Object>) stages.get(i);
			String building = (String) stageConfig.get("building");
			if (buildingId.equals(building)) {
				return i;
			}
		}
		return -2;
	}

	private int getStageCount() {
		ArrayList<Object> stages = (ArrayList<Object>) config.get("stages");
		return stages.size();
	}

	private String getStageResource(int stage) {
		HashMap<String, Object> stageConfig = getStageConfig(stage);
		return (String) stageConfig.get("resource");
	}

	private String getStageAchiCounter(int stage) {
		HashMap<String, Object> stageConfig = getStageConfig(stage);
		return (String) stageConfig.get("achiCounter");
	}
	
	private String getStageBuilding(int stage) {
		HashMap<String, Object> stageConfig = getStageConfig(stage);
		return (String) stageConfig.get("building");
	}

	private String getStageBadge(int stage) {
		HashMap<String, Object> stageConfig = getStageConfig(stage == -1 ? 0 : stage);
		return (String) stageConfig.get("badge");
	}
	
	/**
	 * Scans stages from the highest down. When a stage building's "count_total_" achievement
	 * counter is positive, that stage becomes current, its walkers respawn, and the method returns
	 * true. A stage whose building is not on the map is skipped. When the building is on the map
	 * at or above the current stage, the method returns true, and also sets that stage without
	 * respawning if the building's state is 1. When the building is below the current stage, the
	 * scan stops and returns false. Example: stage 2's building is missing and stage 1's counter
	 * is 3, so the stage becomes 1 with walkers refreshed.
	 */
	private boolean updateStageFromBuildings() {
		boolean result = false;
		int stageCount = getStageCount();
		ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
		for (int i = stageCount - 1; i >= 0; i--) {
			String buildingId = getStageBuilding(i);
			Building building = buildings.findById(buildingId);
			long counter = AchievementManager.getInstance().getCounter("count_total_" + buildingId);
			if (counter > 0) {
				setStage(i, true);
				result = true;
				break;
			} else if (building == null) {
				continue;
			} else if (i >= this.getCurrentStage()) {
				if (building.getState() == 1) {
					setStage(i, false);
				}
				result = true;
				break;
			} else {
				break;
			}
		}
		return result;
	}

	/**
	 * The method spawns walkers itself only when the building scan did not settle the stage. That
	 * covers the case where no stage building exists, leaving walkers for stage -1.
	 */
	private void resetStage() {
		clearWalkers();
		options.put("activeCount", 0);
		showPierHeart();
		if (!updateStageFromBuildings()) {
			refreshWalkers();
		}
	}

	/**
	 * An index past the stage list is ignored. A valid stage resets stageClicked and removes every
	 * walker. With refresh false the pier stays empty until something later calls refreshWalkers.
	 */
	private void setStage(int stage, boolean refresh) {
		ArrayList<Object> stages = (ArrayList<Object>) config.get("stages");
		if (stage < stages.size()) {
			Log.v(getClass().getName(), "new stage = " + String.valueOf(stage));
			options.put("currentStage", stage);
			options.put("stageClicked", 0);
			clearWalkers();
			if (refresh) {
				refreshWalkers();
			}
		}
	}

	/**
	 * spawnWalkerPair gives both members of a pair the same id, so equal ids mean a match, and the
	 * pending badge timer is cancelled before the reward. On a mismatch the timer is replaced by
	 * one that closes both badges and clears the selection after secondBadgeDelay seconds. That
	 * work runs on the game thread rather than the scheduler thread.
	 */
	private void checkWalkerPair() {
		if (firstWalker.getId().equals(secondWalker.getId())) {
			scheduler.shutdownNow();
			handlePairClick();
		} else {
			scheduler.shutdownNow();
			scheduler = new ScheduledThreadPoolExecutor(1);
			scheduler.schedule(new Runnable() {
				public void run() {
					ServiceLocator.getGameController().runOnGameThread(new Runnable() {
						public void run() {
							if (firstWalker != null) {
								firstWalker.toggleBadge();
								firstWalker = null;
							}
							if (secondWalker != null) {
								secondWalker.toggleBadge();
								secondWalker = null;
							}
						}
					});
				}
			}, getSecondBadgeDelay(), TimeUnit.SECONDS);
		}
	}

	/**
	 * With one badge already open, the tap goes to the second slot. With no unlocked stage, the
	 * tap only shows a dialog whose confirm button opens the building info for "VD_fountain_14".
	 * Otherwise the tap starts a new selection.
	 */
	private void onWalkerActivated(BarUnit walker) {
		if (firstWalker != null) {
			 assignSecondWalker(walker);
		} else if (getCurrentStage() == -1) {
			showDisabledDialog();
		} else {
			assignFirstWalker(walker);
		}
	}

	protected void showDisabledDialog() {
		Resources res = org.cocos2d.h.c.h().b().getResources();
		MessageDialog.show(res.getString(R.string.infoTitleText),
							res.getString(R.string.valentineDayDisabledText),
							res.getString(R.string.buttonBuildText),
							new MessageDialog.Callback() {
								@Override
								public void onConfirm() {
									BuildingInfoWindow.showInfo("VD_fountain_14");
								}
							},
							null, null, null);
	}

	/**
	 * A repeated tap on the same walker is ignored. If a mismatched pair is still showing, the tap
	 * cancels its timer, closes both badges, and starts a fresh selection with this walker, which
	 * costs energy again.
	 */
	protected void assignSecondWalker(BarUnit walker) {
		if (firstWalker == walker) {
			return;
		}
		if (secondWalker == null) {
			secondWalker = walker;
			walker.toggleBadge();
			SoundManager.playEffect(R.raw.badge_rotate);
			checkWalkerPair();
		} else {
			scheduler.shutdownNow();
			scheduler = null;
			firstWalker.toggleBadge();
			firstWalker = null;
			secondWalker.toggleBadge();
			secondWalker = null;
			assignFirstWalker(walker);
		}
	}

	/**
	 * The selection costs 1 energy, and a failed deduction only shows the not-enough-energy
	 * window. The badge closes by itself after openBadgePeriod seconds unless a second tap
	 * replaces this timer first.
	 */
	protected void assignFirstWalker(BarUnit walker) {
		if (ServiceLocator.getUserProfile().tryChangeEnergy(-1L)) {
			firstWalker = walker;
			SoundManager.playEffect(R.raw.badge_rotate);
			walker.toggleBadge();
			if (scheduler != null) {
				scheduler.shutdownNow();
			}
			scheduler = new ScheduledThreadPoolExecutor(1);
			scheduler.schedule(new Runnable() {
				public void run() {
					ServiceLocator.getGameController().runOnGameThread(new Runnable() {
						public void run() {
							if (firstWalker != null) {
								firstWalker.toggleBadge();
								firstWalker = null;
							}
						}
					});
				}
			}, getOpenBadgePeriod(), TimeUnit.SECONDS);
		} else {
			WindowUtils.showNotEnoughEnergy();
		}
	}
	
	/**
	 * A walker's listener calls this from onRemove. The method puts in a new walker with the same
	 * id, the same facing, and the badge indexed by that id, with a non-numeric id using index 0.
	 * createWalker adds one and removeWalker subtracts one, so activeCount stays the same.
	 */
	private void onWalkerRemoved(BarUnit sender) {
		Log.v(getClass().getName(), "onWalkerRemove");
		@SuppressWarnings("unchecked")
		ArrayList<String> badges = (ArrayList<String>) config.get("badges");
		String id = sender.getId();
		int stage = 0;
		try {
			stage = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			// a non-numeric id falls back to the first badge
		}
		BarUnit walker = createWalker(id, badges.get(stage), sender.isLookingRight());
		if (walker != null) {
			removeWalker(sender);
			activeWalkers.add(walker);
		}
		// When no replacement can be made, the old walker is removed anyway. Once no walkers
		// remain, the whole stage set is spawned again.
		if (walker == null) {
			removeWalker(sender);				
			if (getActiveCount() <= 0) {
				refreshWalkers();
			}
			Log.v(getClass().getName(), "can't replace walker!");
		}
	}

	/**
	 * The count is decremented even when the walker is not in activeWalkers, as happens for the
	 * first walker of a failed pair.
	 */
	private void removeWalker(BarUnit walker) {
		walker.release();
		activeWalkers.remove(walker);
		options.put("activeCount", getActiveCount() - 1);
		ServiceLocator.getMapController().getPersonController().removePerson(walker);
	}

	private void clearWalkers() {
		PersonController controller = ServiceLocator.getMapController().getPersonController();
		for (BarUnit walker : activeWalkers) {
			walker.release();
			controller.removePerson(walker);
		}
		activeWalkers.clear();
		options.put("activeCount", 0);
	}

	/**
	 * Needs the "pier" building on the map and places the walker on its unit layer. The method
	 * returns null when the pier is missing or prepare or placeOnMap fails, and then leaves
	 * activeCount unchanged. It does not add the walker to activeWalkers: the caller does that.
	 */
	private BarUnit createWalker(String id, String badgeImage, boolean lookRight) {
		BrokenPierBuilding sprite = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
		if (sprite != null) {
			final BarUnit walker = new BarUnit(sprite.getUnitLayer(), sprite, lookRight);
			if (walker.prepare() && walker.placeOnMap(0.1f)) {
				walker.setBadgeStyle(getStageBadge(getCurrentStage()));
				walker.setId(String.valueOf(id));
				walker.setBadgeImage(badgeImage);
				PersonController controller = ServiceLocator.getMapController().getPersonController();
				walker.setListener(new ArrivalListener() {
					@Override
					public void onTap() {
						onWalkerActivated(walker);
					}
					@Override
					public void onRemove() {
						onWalkerRemoved(walker);
					}
				});
				controller.addPerson(walker);
				options.put("activeCount", getActiveCount() + 1);
				return walker;
			} else {
				Log.e(getClass().getName(), "could not add walker!");
			}
		}
		return null;
	}

	/**
	 * Creates the two walkers facing opposite ways with the same id and badge. If the second one
	 * fails, the first is removed so that no walker is left without a partner.
	 */
	protected void spawnWalkerPair(int id, String badge) {
		BarUnit walker1 = createWalker(String.valueOf(id), badge, true);
		if (walker1 != null) {
			BarUnit walker2 = createWalker(String.valueOf(id), badge, false);
			if (walker2 == null) {
				removeWalker(walker1);
			} else {
				activeWalkers.add(walker1);
				activeWalkers.add(walker2);
			}
		}
	}

	/**
	 * Odd counts are refused so that every walker has a partner. Pair i uses badge i mod
	 * badges.size(): for example, 6 walkers with 2 badges make pairs with ids 0, 1, 0, and any two
	 * walkers with the same id then match.
	 */
	private void spawnWalkers(int count) {
		if (count == 0) {
			return;
		}
		if (count % 2 != 0) {
			Log.v(getClass().getName(), "trying to add odd number of walkers!");
			return;
		}
		@SuppressWarnings("unchecked")
		ArrayList<String> badges = (ArrayList<String>) config.get("badges");
		int pairs = count / 2;
		for (int i = 0; i < pairs; i++) {
			int index = i % badges.size();
			spawnWalkerPair(index, badges.get(index));
		}
	}

	/**
	 * Spawns the number of walkers still counted, or the stage's menCount when the count is 0. The
	 * count is zeroed first because createWalker counts it back up. For example, an active count
	 * of 4 spawns 4 walkers.
	 */
	private void refreshWalkers() {
		int stage = getCurrentStage();
		int active = getActiveCount();
		int menCount = getMenCount(stage);
		int left = active != 0 ? active : menCount;
		options.put("activeCount", 0);
		spawnWalkers(left);
	}

	/**
	 * Runs when the event ends: it drops the pier's heart badge as well as all walkers.
	 */
	private void clearPierWalkers() {
		BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
		if (pier != null) {
			pier.removePierBadge();
		}
		clearWalkers();
	}

	/**
	 * The heart badge is added only outside visit mode, when the pier exists and getBaseCost() is
	 * false. Tapping it opens the Valentine window with the seconds left until the event's end
	 * time.
	 */
	private void showPierHeart() {
		BrokenPierBuilding sprite = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
		if (!ServiceLocator.getGameController().isVisitMode() && sprite != null && !sprite.getBaseCost()) {
			sprite.addPierBadgeFlagged("pier_heart_back.png", true, 
					new ArrivalListener() {
				@Override
				public void onTap() {
					if (!ServiceLocator.getGameController().isVisitMode()) {
						ValentineWindow.show(
							eventManager.getEvent(eventId).getEndTime() - System.currentTimeMillis() / 1000,
							eventManager.getEvent(eventId).getDuration() / 1000,
							eventManager.getEvent(eventId).getEndTime());
					}
				}
				@Override
				public void onRemove() {	}
			});
			// A pulsing heart sprite is centred on the badge at half of its content width and
			// height.
			ClickableNode pierBadge = sprite.getPierBadge();
			if (pierBadge != null) {
				org.cocos2d.a.d.n heartFlicker = org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.1f, 1.3f), org.cocos2d.a.d.m.a(0.5f, 1.0f));
				org.cocos2d.h.g effect = org.cocos2d.h.g.a("pier_heart.png", true);
				effect.runAction(org.cocos2d.a.a.c.a(heartFlicker));
				effect.setAnchorPoint(0.5f, 0.5f);
				effect.setPosition(pierBadge.getContentSize().a * 0.5f, pierBadge.getContentSize().b * 0.5f);
				pierBadge.addChild(effect);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void onBuildingPlaced(HashMap<String, Object> hashMap) {
		Boolean placed = (Boolean) hashMap.get("placed");
		Integer result = (Integer) hashMap.get("state");
		if (placed == null || !placed || result == null || result != 2) {
			return;
		}
		Building building = (Building) hashMap.get("building");
		String id = building.getObjectId();
		
		int currentStage = getCurrentStage();
		int stage = findStageByBuilding(id);
		
		boolean hasBuilding = !(currentStage == -1 && stage <= 0);

		if (hasBuilding && stage != -2 && stage > currentStage) {
			setStage(stage, false);
		}
	}
	
	/**
	 * Any listed stage at or above the current one becomes current and walkers respawn. This
	 * includes the current stage itself, which resets stageClicked: current 1 with built stage 1
	 * calls setStage(1, true).
	 */
	private void onBuildingBuilt(Building building) {
		String id = building.getObjectId();
		int stage = findStageByBuilding(id);
		
		int currentStage = getCurrentStage();
		if (stage == -2 || stage < currentStage) {
			return;
		}
		setStage(stage, true);
	}
	
	@Override
	public void setStatus(int status) {
		if (status == 0) {
			if (eventManager.getEvent(eventId) != null) {
			}
			mapLoadedListener = new EventListener("NotifyMapLoaded") {
				public void onEvent(Object sender, Object data) {
					resetStage();
				}
			};
			EventBus.getInstance().addListener(mapLoadedListener);
			placeBuildingListener = new EventListener("NotifyPlaceBuilding") {
				@SuppressWarnings("unchecked")
				public void onEvent(Object sender, Object data) {
					onBuildingPlaced((HashMap<String, Object>) data);
				}
			};
			EventBus.getInstance().addListener(placeBuildingListener);
			buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
				public void onEvent(Object sender, Object data) {
					onBuildingBuilt((Building) data);
				}
			};
			// When an island loads, this listener stops the pending badge or respawn timer,
			// forgets the selection and the walker list, and zeroes the stored count.
			islandLoadingListener = new EventListener("NotifyIslandLoading") {
				public void onEvent(Object sender, Object data) {
					if (scheduler != null) {
						try {
							scheduler.shutdownNow();
						} catch (Exception e) {
						}
					}
					if (firstWalker != null) {
						firstWalker = null;
					}
					if (secondWalker != null) {
						secondWalker = null;
					}
					activeWalkers.clear();
					options.put("activeCount", 0);
				}
			};
			EventBus.getInstance().addListener(buildingBuiltListener);
			EventBus.getInstance().addListener(islandLoadingListener);
			resetStage();
		} else if (status == 1 || status == 2) {
			EventBus.getInstance().removeListener(mapLoadedListener);
			EventBus.getInstance().removeListener(placeBuildingListener);
			EventBus.getInstance().removeListener(buildingBuiltListener);
			EventBus.getInstance().removeListener(islandLoadingListener);
			clearPierWalkers();
		}
	}

	@Override
	public String ignoreEvent() {
		return "events/stval_ivent_island.png";
	}

	@Override
	public void refresh() {
		ValentineWindow.show(
			eventManager.getEvent(eventId).getEndTime() - System.currentTimeMillis() / 1000,
			eventManager.getEvent(eventId).getDuration() / 1000,
			eventManager.getEvent(eventId).getEndTime());
	}
}
