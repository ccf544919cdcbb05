/*
 * Static helpers that react to clicks on quest tasks by opening the matching dialog or window, and
 * that send collector overlays out on the map. onCraftBuildingTask first looks for the craft
 * building on the current map, then in saved slot data, and shows a "no craft building" alert if
 * neither has it. applyTaskReward and applyTaskRewardLimited route a QuestCondition by its
 * resource type to a purchase slider, building or blueprint windows, or a shop section.
 * dispatchCollectors marks a random subset of free overlays of one type as busy. It reports each
 * arrival through the Callback interface, which quest listeners such as CraftBuildingQuest use to
 * update their counters.
 */
package com.garsanex.android.island.bridge;

import com.garsanex.android.common.CounterManager;
import com.garsanex.android.island.BuildingOverlay;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.dialogs.BlueprintBuildingWindow;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.BuildingViewDialog;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.CraftBuildingWindow;
import com.garsanex.android.island.dialogs.CraftDispatcher;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class BuildingActions {
	private static long lastCollectTime = 0;

	/**
	 * Обработка клика по заданию, связанному с крафтовым зданием
	 * 
	 * @param taskInfo Класс, описывающий задачу, выдаваемую игроку
	 */
	public static void onCraftBuildingTask(final QuestCondition taskInfo) {
		// Set by either branch once a confirmation dialog has been shown; if it is still false at
		// the end, the generic alert is shown instead.
		boolean craftBuildingOpened = false;
		
		// The cast assumes the object stored under "craft_building" is a CraftBuilding; null means
		// the building is not on the current map and the slot data is searched instead.
		final CraftBuilding craftBuilding = (CraftBuilding)ServiceLocator.getMapController().getObjects().getBuilding("craft_building");
		if (craftBuilding != null) {
			String message = IslandGameController.getLocalizedStringById(R.string.craft_building_open_text);
			// The dialog only asks for confirmation; the real work runs later in the OK callback,
			// so craftBuildingOpened becomes true no matter which button the player picks.
			MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
							   message,
							   IslandGameController.getLocalizedStringById(R.string.buttonOkText),
							   new MessageDialog.Callback() {
									@Override
									public void onClick() {
										// Nothing opens while the game controller reports a dirty
										// state, unless the building is editable.
										if (ServiceLocator.getGameController().isDirty() && !craftBuilding.isEditable()) {
											return;
										}
										
										// When getOrigPrice() is false, no craft window opens and
										// only the building's quest is shown, if it has a quest
										// listener.
										if (craftBuilding.getOrigPrice()) {
											if (craftBuilding.isUpgrading()) {
												BuildingViewDialog.show(craftBuilding);
											} else {
												// Resource tasks open the dispatcher preselected on
												// the task's resource; every other task type opens
												// the general craft window.
												if (taskInfo.getResourceType().equals("resource")) {
													String resourceName = taskInfo.getResourceId();
													
													// The level passed to storage is the building level
													// plus 5, with both flags true; for example, a
													// level-2 building queries level 7.
													int goodLevel = ServiceLocator.getUserProfile().getStorage().getValueForLevel(craftBuilding.getLevel() + 4 + 1, true, true);
													CraftDispatcher.show(goodLevel, craftBuilding, resourceName);
												} else {
													CraftBuildingWindow.show(craftBuilding);
												}
											}
											
											// The click counter and badge refresh run after
											// whichever of the three windows was opened.
											CounterManager.getInstance().add(1, "craftBuildingClick");
											craftBuilding.removeBadge();
											// After the badge is cleared, the enchant-complete
											// badge is rebuilt if finished enchants are still
											// waiting, so they stay marked on the map.
											if (craftBuilding.completedEnchants.size() > 0 && null == craftBuilding.getBadge()) {
												craftBuilding.loadLayout("enchant_complete_badge.png");
												craftBuilding.createBadge();
											}
										} else {
											if (null != craftBuilding.getQuestListener()) {
												ServiceLocator.getAchievementTracker().showQuest(craftBuilding.getQuestListener().getLabel());
											}
										}
									}},
							   IslandGameController.getLocalizedStringById(R.string.buttonCancelText), null);
			
			craftBuildingOpened = true;
		} else {
			// Slot 1 is read when the game tick is 0, otherwise slot 0.
			int slot = 0;
			if (ServiceLocator.getGameController().getTick() == 0) {
				slot = 1;
			}
			
			// Null when the slot has no data or no building list; the loop is then skipped and the
			// alert below is shown.
			ArrayList<HashMap<String, Object>> buildings = getCraftBuildings(slot);
			if (buildings != null) {				
				for (HashMap<String, Object> info : buildings) {
					String buildingName = String.valueOf(info.get("name"));
					// Each matching entry opens its own dialog, so two entries named
					// craft_building would stack two dialogs.
					if (buildingName.equals("craft_building")) {
						String message = IslandGameController.getLocalizedStringById(R.string.craft_building_open_text);
						
						MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
										   message,
										   IslandGameController.getLocalizedStringById(R.string.buttonOkText),
										   new MessageDialog.Callback() {
												@Override
												public void onClick() {
													// Here OK only clears the "craft_building" flag on
													// the game controller.
													ServiceLocator.getGameController().setFlag(false, "craft_building");
												}},
										   IslandGameController.getLocalizedStringById(R.string.buttonCancelText), null);
						
						craftBuildingOpened = true;
					}
				}
			}
		}
		
		if (craftBuildingOpened == false) {
			MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
							   IslandGameController.getLocalizedStringById(R.string.no_craft_building_alert),
							   IslandGameController.getLocalizedStringById(R.string.buttonOkText),
							   null,
							   null,
							   null);
		}		
	}

	/**
	 * Returns the "buildings" list from the slot's data map, or null if the slot data is missing
	 * or has no such key; the unchecked cast assumes a list of maps.
	 */
	private static ArrayList<HashMap<String, Object>> getCraftBuildings(int slot) {
		ArrayList<HashMap<String, Object>> buildings = null;
		HashMap<String, Object> slotData = ServiceLocator.getGameController().getSlotData(slot);
		if (slotData != null) {
			buildings = (ArrayList<HashMap<String, Object>>) slotData.get("buildings");
		}
		return buildings;
	}

	/**
	 * Открывает окно, в котором можно выполнить условие задания.
	 * 
	 * @param taskInfo класс, описывающий условие задания
	 */
	public static void applyTaskReward(QuestCondition taskInfo) {
		// Branches are tested in order and the first match wins; the last branch tests the
		// resource id rather than the type.
		if (taskInfo.getResourceType().equals("resource")) {
			String resourceName = taskInfo.getResourceId();
			int price = GameConfig.getItemSecondaryPrice(resourceName);
			// The remaining count is required minus progress, truncated to int; for example,
			// required 10 with progress 3 gives 7.
			int maxCount = (int)(taskInfo.getRequiredCount() - taskInfo.getProgress());
			int money = ServiceLocator.getUserProfile().getStorage().getCountForPrice(price);
			// The count is capped by what storage can afford at that price; if only 5 are
			// affordable, both slider limits become 5.
			if (maxCount >= money) {
				maxCount = money;
			}
			
			BuySliderDialog.showWithLimits(resourceName, price, maxCount, maxCount);
		} else if (taskInfo.getResourceType().equals("building")) {
			String buildingName = taskInfo.getResourceId();
			HashMap<String, Object> buildingInfo = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingName);
			// Buildings whose config has a "blueprint" key open the blueprint build window, and
			// all others open the info window; getBuildingInfo is assumed to return a map.
			if (buildingInfo.containsKey("blueprint")) {
				BlueprintBuildingWindow.show(buildingName);
			} else {
				BuildingInfoWindow.showInfo(buildingName);
			}
		} else if (taskInfo.getResourceType().equals("counter") && taskInfo.getResourceId().startsWith("count_now_")) {
			String buildingName = taskInfo.getResourceId();
			// Drops the 10-character "count_now_" prefix; for example, "count_now_farm" becomes
			// "farm".
			buildingName = buildingName.substring(10);
			HashMap<String, Object> buildingInfo = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingName);
			if (buildingInfo.containsKey("blueprint")) {
				BlueprintBuildingWindow.show(buildingName);
			} else {
				BuildingInfoWindow.showInfo(buildingName);
			}
		} else if (taskInfo.getResourceType().equals("blueprint_part")) {
			BlueprintWindow.show(taskInfo.getResourceId());
		} else if (taskInfo.getResourceId().equals("count_water_regions")) {
			// Water-region tasks open shop section 4.
			IslandScene.getInstance().getShopController().showSection(4);
		}
	} 
	
	/**
	 * A narrower variant: it applies the same affordability cap through a ternary, always sends
	 * building tasks to the info window, and ignores counter and water-region tasks.
	 */
	public static void applyTaskRewardLimited(QuestCondition taskInfo) {
		if (taskInfo.getResourceType().equals("resource")) {
			String resourceName = taskInfo.getResourceId();
			int price = GameConfig.getItemSecondaryPrice(resourceName);
			int money = ServiceLocator.getUserProfile().getStorage().getCountForPrice(price);
			int maxCount = (int)(taskInfo.getRequiredCount() - taskInfo.getProgress());
			money = (maxCount < money) ? maxCount : money;
			BuySliderDialog.showWithLimits(resourceName, price, money, money);
		} else if (taskInfo.getResourceType().equals("building")) {
			String buildingName = taskInfo.getResourceId();
			BuildingInfoWindow.showInfo(buildingName);
		} else if (taskInfo.getResourceType().equals("blueprint_part")) {
			BlueprintWindow.show(taskInfo.getResourceId());
		}
	}
	
	/**
	 * Returns false only when no free overlay of the given type exists, so the caller can try
	 * again later; otherwise it returns true, even if maxCount is 0 and nothing is sent.
	 */
	static boolean dispatchCollectors(int type, final String conditionIconFrame, int maxCount,
									  final Callback callback) {
		// The overlays for this type are refreshed before the list is read.
		ServiceLocator.getMapController().getCamera().updateOverlays(type);
		ArrayList<BuildingOverlay> overlays = ServiceLocator.getMapController().getCamera().getOverlays();
		ArrayList<BuildingOverlay> freeOverlays = null;

		for (final BuildingOverlay overlay : overlays) {
			// An overlay counts as free only if its type matches, it is not busy and it has no
			// arrival listener yet.
			if (overlay.getType() == type
					&& !overlay.isBusy()
					&& overlay.getArrivalListener() == null) {
				if (freeOverlays == null) {
					freeOverlays = new ArrayList<BuildingOverlay>();
				}

				freeOverlays.add(overlay);
			}
		}

		if (freeOverlays == null) {
			return false;
		}

		// The shuffle makes the chosen overlays vary from call to call.
		Collections.shuffle(freeOverlays);

		// At most maxCount overlays are sent; with 3 free overlays and maxCount 1, exactly one is
		// sent.
		for (int i = 0; i<maxCount && i < freeOverlays.size(); i++) {
			final BuildingOverlay overlay = freeOverlays.get(i);
			overlay.setIconFrame(conditionIconFrame);
			overlay.setBusy(true);
			overlay.setBadgeFrame(conditionIconFrame);
			// On arrival, the overlay's busy flag and frames are reset and it is removed from the
			// map view before the callback, sound and star effect run; the listener itself stays
			// attached.
			overlay.setArrivalListener(new ArrivalListener() {
				@Override
				public void onArrive() {
					overlay.setBusy(false);
					overlay.setIconFrame((String)null);
					overlay.setBadgeFrame((String)null);
					ServiceLocator.getMapController().getMapView().removeOverlay(overlay);
					callback.onComplete();
					SoundManager.playEffect(R.raw.click_to_collect_profit);
					
					org.cocos2d.m.d pos = overlay.getNode().getPositionRef();
					org.cocos2d.m.f size = overlay.getNode().getContentSizeRef();
					MapEffects.addStarsToMap(org.cocos2d.m.d.c(pos.a, pos.b + size.b + 23.0F));
				}

				@Override
				public void onLeave() {

				}
			});
			// The overlay is added to the map view here and removed again in onArrive.
			ServiceLocator.getMapController().getMapView().addOverlay(overlay, true);
		}

		return true;
	}

	/**
	 * Called once for each dispatched overlay that reaches its target.
	 */
	interface Callback {
		void onComplete();
	}
}
