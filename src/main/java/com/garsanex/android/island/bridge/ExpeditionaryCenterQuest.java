/*
 * Quest listener for the expedition center: it mirrors quest activity and visibility onto the
 * building's badge, starts an expedition on "activateExpeditionCenter", and handles the condition
 * actions for single energy, battery rolls and coin donations. When the quest is activated, the
 * quest's "awards" list is passed to the center to send tourists. onConditionChecked returns true
 * only when a single unit of energy was actually spent.
 */
package com.garsanex.android.island.bridge;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.dialogs.BatteryListDialog;
import com.garsanex.android.island.dialogs.DonateDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class ExpeditionaryCenterQuest implements QuestListener {
	private ExpeditionCenter expeditionCenter;
	
	public ExpeditionaryCenterQuest(ExpeditionCenter building) {
		expeditionCenter = building;
	}

	@Override
	public String getLabel() {
		return "expeditionary_center";
	}

	@Override
	public String getTitle() {
		return IslandGameController.getLocalizedStringById(R.string.expeditionary_center_short);
	}

	@Override
	public String getSubtitle() {
		return IslandGameController.getLocalizedString("expeditionary_center");
	}

	@Override
	public String getIconPath() {
		return "expedition_center_avatar.png";
	}

	@Override
	public void onQuestToggled(boolean active) {
		if (active) {
			expeditionCenter.showBadgeAnimated();
		} else {
			expeditionCenter.removeBadge();
		}
		
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
	
	@Override
	public void setVisible3(boolean visible) {
		if (visible) {
			expeditionCenter.ensureBadge();
		} else {
			expeditionCenter.removeBadge();
		}
	}

	@Override
	public void onQuestEvent(String action, String param) {
		if (action.equals("activateExpeditionCenter")) {
			expeditionCenter.startExpedition();
		}
	}

	@Override
	public boolean onConditionChecked(QuestCondition condition, int index) {
		String cond = index == 0 ? condition.getAction() : condition.getSecondAction();
		boolean result = false;
		if (cond.equals("expeditionCenterApplyEnergy")) {
			result = applyExpeditionEnergy();
		} else if (cond.equals("expeditionCenterApplyEnergyRoll")) {
			sendRollEnergy();
		} else if (cond.equals("donateMoney")) {
			// The chosen coins are deducted, added to the expedition_center_applied_money1 counter
			// and followed by a window refresh.
			DonateDialog.DonateCallback callback = new DonateDialog.DonateCallback() {
				@Override
				public void onAmountChosen(long amount) {
					ServiceLocator.getUserProfile().addCoins(-amount);
					AchievementManager.getInstance().increaseCounter(amount, "expedition_center_applied_money1");
					EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
				}
				
			};
			
			// The dialog's limit is the remaining count; for example, required 1000 with progress
			// 400 allows up to 600.
			DonateDialog.show(IslandGameController.getLocalizedStringById(R.string.quest_expeditionary_center_activate_cond_1_title), 
					callback, 
					condition.getRequiredCount() - condition.getProgress(), 
					condition.getLongDescription());
		}
		
		return result ;
	}
	
	/**
	 * Each battery use shifts the center's start time by the amount of energy spent.
	 */
	private void sendRollEnergy() {
		BatteryListDialog.show(new BatteryListDialog.EnergyCallback() {
			@Override
			public void onEnergyUsed(int count) {
				expeditionCenter.shiftStartTime(count);
			}
		});
	}

	/**
	 * Checks that one energy can be spent, shifts the start time by 1 and only then deducts the
	 * energy; otherwise it shows the not-enough-energy dialog and returns false.
	 */
	private boolean applyExpeditionEnergy() {
		if (ServiceLocator.getUserProfile().canAddEnergy(-1L)) {
			expeditionCenter.shiftStartTime(1);
			ServiceLocator.getUserProfile().addEnergy(-1L);
			return true;
		} else
			WindowUtils.showNotEnoughEnergy();
		
		return false;
	}

	@Override
	public void onQuestActivated(String key) {
		// The awards come from the "awards" entry of the activated quest's info map and are handed
		// over only when a center is attached.
		ArrayList<Object> awardList = (ArrayList<Object>)ServiceLocator.getAchievementTracker().getQuestInfo(key).get("awards");
		if (expeditionCenter != null)
			expeditionCenter.sendTourists(awardList);
	}

}
