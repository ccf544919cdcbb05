/*
 * Quest listener for the craft building: it keeps the building's badge in step with the quest's
 * activity and visibility, handles the condition actions for paying foremen and applying energy,
 * and activates the building on the "activateCraft" event. While the quest is visible, the map has
 * zero tiles and quest_craft_building is active, setVisible3 sends a single builder overlay of
 * type 4 through BuildingActions.dispatchCollectors. Each arrival raises the employ-builder
 * counter and stores the next allowed dispatch time, 20 minutes later, in the quest's start values
 * under "_staffAddTime". staffAddTime caches that time, and staffAddPending blocks a second
 * dispatch until the arrival callback has run.
 */
package com.garsanex.android.island.bridge;

import android.content.res.Resources;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BatteryListDialog;
import com.garsanex.android.island.dialogs.HireEmployerDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.condition.Condition;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class CraftBuildingQuest implements QuestListener {
	private CraftBuilding craftBuilding;
	private IslandMap owner;
	/**
	 * Epoch milliseconds before which no builder is sent; 0 means the value is not loaded yet and
	 * will be read from the quest.
	 */
	private long staffAddTime;
	/**
	 * True from a successful dispatch until its arrival callback, so repeated visibility calls do
	 * not send extra builders.
	 */
	private boolean staffAddPending = false;
	
	public CraftBuildingQuest(IslandMap owner, CraftBuilding building) {
		this.owner = owner;
		craftBuilding = building;
	}

	@Override
	public String getLabel() {
		return "craft_building";
	}

	@Override
	public String getTitle() {
		return IslandGameController.getLocalizedString("craft_quest_npc_text");
	}

	@Override
	public String getSubtitle() {
		return IslandGameController.getLocalizedString("craft_quest_title");
	}

	@Override
	public String getIconPath() {
		return "npc_albert.png";
	}
	
	/**
	 * Finds restriction `key` in the config and returns, as an int, the "value" of the first item
	 * whose sub_type equals subType. Items lacking either field are skipped, and the result is 0
	 * when the key or a matching item is absent.
	 */
	private int getRestrictionValue(String key, String subType) {
		int value = 0;
		
		HashMap<String, Object> restrictions = GameConfig.getRestrictions();
		if (restrictions.containsKey(key)) {
			HashMap<String, Object> restriction = (HashMap<String, Object>)restrictions.get(key);
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)restriction.get("items");
			for (HashMap<String, Object> item : items) {
				if (item.containsKey("sub_type") && item.containsKey("value")) {
					String itemSubType = (String)item.get("sub_type");
					if (itemSubType.equals(subType)) {
						value = CommonUtils.toInt(item.get("value"));
						break;
					}
				}
			}
		}
		
		return value;
	}

	@Override
	public void onQuestToggled(boolean active) {
		if (active) {
			craftBuilding.showBadgeAnimated();
		} else {
			craftBuilding.removeBadge();
		}
	}

	@Override
	public void setVisible3(boolean visible) {
		if (visible) {
			craftBuilding.ensureBadge();
			if (ServiceLocator.getMapController().getTileCount() == 0 && ServiceLocator.getAchievementTracker().isQuestActive("quest_craft_building")) {
				// Nothing happens once the counter exceeds the limit. At the limit, only the badge
				// is attached to type-4 overlays; below it, a builder may be sent. For example,
				// with a limit of 3, a counter of 2 sends a builder and a counter of 3 only
				// attaches the badge.
				if (AchievementManager.getInstance().getCounter("count_craft_building_employ_builder") <= getRestrictionValue("restr_craft_building_employ_builder", "count_craft_building_employ_builder")) {
					if (AchievementManager.getInstance().getCounter("count_craft_building_employ_builder") == getRestrictionValue("restr_craft_building_employ_builder", "count_craft_building_employ_builder")) {
						ServiceLocator.getMapController().getCamera().attachBadge(4, "badge_craft_employer.png");
					} else {
						final Quest quest = ServiceLocator.getAchievementTracker().getQuest("quest_craft_building");						
						Object time = quest.getStartValueObject("_staffAddTime");
						// The stored time is loaded only while the cache is 0; if none is stored,
						// the cache stays 0 and a builder goes out at once.
						if (staffAddTime == 0 && time != null) {
							staffAddTime = (Long)time;
						}
						//если время окончания отсчета уже пришло
						if (System.currentTimeMillis() > staffAddTime && !staffAddPending) {
							boolean has_tiles = BuildingActions.dispatchCollectors(4, "badge_craft_employer.png", 1, new BuildingActions.Callback() {
								@Override
								public void onComplete() {
									AchievementManager.getInstance().increaseCounter(1, "count_craft_building_employ_builder");
									// 1200000 ms is 20 minutes; the time is written both to the
									// cache and to the quest.
									saveStaffAddTime(System.currentTimeMillis() + 1200000L, quest); //20 минут до следующего появления строителя
									staffAddPending = false;
								}
							});
							// The pending flag is set only when an overlay was found; otherwise
							// the next visibility call tries again.
							if (has_tiles)
								staffAddPending = true;
						}
					}
				}
			}
		} else {
			// Hiding shows the quest badge if it is ready and resets the cache, so the next
			// visible call reloads the time from the quest.
			craftBuilding.removeBadge();
			craftBuilding.showQuestBadgeIfReady();
			staffAddTime = 0;
		}
	}
	
	private void saveStaffAddTime(long t, Quest quest) {
		staffAddTime = t;
		quest.setStartValue("_staffAddTime", staffAddTime);
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void onQuestEvent(String action, String param) {
		if (action.equals("activateCraft")) {
			activateCraftBuilding();
		}
	}
	
	@Override
	public void onQuestActivated(String key) {
	}

	@Override
	public boolean onConditionChecked(final QuestCondition condition, int index) {
		// Index 0 selects the condition's main action, and any other index selects its second
		// action.
		String cond = index == 0 ? condition.getAction() : condition.getSecondAction();
		if (cond.equals("hireForemans")) {
			// The amount is the remaining count, which is both the price and what gets completed;
			// for example, 5 required with 2 done gives 3, and no dialog appears when it is 0 or
			// less.
			final int amount = 1 * (int)(condition.getRequiredCount() - condition.getProgress());
			if (amount > 0) {
				MessageDialog.Callback callback = new MessageDialog.Callback() {

					@Override
					public void onClick() {
						payForCraftTask(amount, condition);
						SoundManager.playEffect(R.raw.click_to_collect_profit);
					}};

				askForemanPayment(callback, amount, condition);
			}
		} else if (cond.equals("bridgeApplyEnergy")) {
			// The building's getBaseCost() result is returned as is; every other branch returns
			// false.
			return craftBuilding.getBaseCost();
		} else if (cond.equals("bridgeApplyEnergyRoll")) {
			applyEnergyRoll();
		}
		
		return false;
	}
	
	private void applyEnergyRoll() {
		BatteryListDialog.show(new BatteryListDialog.EnergyCallback() {
			@Override
			public void onEnergyUsed(int count) {
				craftBuilding.shiftStartTime(count);
			}
		});
	}
	
	/**
	 * The OK handler checks canAddMoney(-amount) first. If money is short it shows
	 * not-enough-money dialog type 1; otherwise it runs the given callback, which does the actual
	 * deduction in payForCraftTask.
	 */
	private void askForemanPayment(MessageDialog.Callback callback, int price, QuestCondition condition) {
		Resources resources = org.cocos2d.h.c.h().b().getResources();
		String title = resources.getString(R.string.infoTitleText);
		String messageFormat = resources.getString(R.string.completeTaskForMoneyWarning);
		final int amount = price;
		final MessageDialog.Callback callback_yes = callback;
		String message = String.format(messageFormat, Integer.valueOf(amount));

		MessageDialog.Callback callback_ok = new MessageDialog.Callback() {
			@Override
			public void onClick() {
				boolean payed = ServiceLocator.getUserProfile().canAddMoney(-amount);
				if (!payed) {
					WindowUtils.showNotEnoughMoneyDialog(1);
				} else {
					if (callback_yes != null) callback_yes.onClick();
				}
			}
		};
		
		HireEmployerDialog.show(title, message,  condition.getIconPath(), callback_ok, amount);
	}
	
	/**
	 * Deducts the money and logs the purchase. If the condition's restriction entry is a counter,
	 * it sets that counter straight to the entry's value so the condition reads as met, then asks
	 * open windows to refresh.
	 */
	private void payForCraftTask(int amount, QuestCondition taskInfo) {
		ServiceLocator.getUserProfile().addMoney((long) -amount);
		EventLogger logger = EventLogger.getInstance();
		logger.logEvent("egi", "type", "action", "cost", amount, "itemId", "questCondComplete", "cond", taskInfo.getRestrictionKey());
		Condition condition = taskInfo.getRestrictionEntry();
		if (condition.getType().equals("counter")) {
			String label = condition.getSubType();
			long value = condition.getValue();
			
			AchievementManager.getInstance().setCounter(value, label);
		}
		
		EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
	}
	
	/**
	 * The build is finished first, then count_craft_activated is set to 1.
	 */
	private void activateCraftBuilding() {
		craftBuilding.onBuildFinished();
		AchievementManager.getInstance().setCounter(1, "count_craft_activated");
	}

}
