/*
 * Quest listener for the idol building: it shows or removes the idol's badge as the quest toggles
 * or changes visibility, and marks the idol as built on the "activateIdol" event.
 * "idolApplyEnergy" trades one unit of player energy for one unit on the idol, and
 * "bridgeApplyEnergyRoll" opens the battery list and shifts the idol's start time by the energy
 * used. onConditionChecked returns true only after a successful single-energy spend.
 */
package com.garsanex.android.island.bridge;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.building.IdolBuilding;
import com.garsanex.android.island.dialogs.BatteryListDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

public class IdolQuest implements QuestListener {
	private IdolBuilding idol;
	
	public IdolQuest(IdolBuilding building) {
		idol = building;
	}

	@Override
	public String getLabel() {
		return "idol";
	}

	@Override
	public String getTitle() {
		return IslandGameController.getLocalizedString("idolName");
	}

	@Override
	public String getSubtitle() {
		return IslandGameController.getLocalizedString("idolName");
	}

	@Override
	public String getIconPath() {
		return "idolAvatar.png";
	}

	@Override
	public void onQuestToggled(boolean active) {
		if (active) {
			idol.showBadgeAnimated();
		} else {
			idol.removeBadge();
		}
		
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
	
	@Override
	public void setVisible3(boolean visible) {
		if (visible) {
			idol.ensureBadge();
		} else {
			idol.removeBadge();
		}
	}

	@Override
	public void onQuestEvent(String action, String param) {
		if (action.equals("activateIdol")) {
			idol.markBuilt();
		}
	}

	@Override
	public boolean onConditionChecked(QuestCondition condition, int index) {
		String cond = index == 0 ? condition.getAction() : condition.getSecondAction();
		boolean result = false;
		if (cond.equals("idolApplyEnergy")) {
			result = applyIdolEnergy();
		} else if (cond.equals("bridgeApplyEnergyRoll")) {
			applyEnergyRoll();
		}
		
		return result ;
	}
	
	private void applyEnergyRoll() {
		BatteryListDialog.show(new BatteryListDialog.EnergyCallback() {
			@Override
			public void onEnergyUsed(int count) {
				idol.shiftStartTime(count);
			}
		});
	}

	/**
	 * Order: check that one energy can be spent, add one to the idol, then deduct it from the
	 * player; if energy is short, the player only sees the not-enough-energy dialog.
	 */
	private boolean applyIdolEnergy() {
		boolean result = false;
		//если есть энергия
		if (ServiceLocator.getUserProfile().canAddEnergy(-1L)) {
			idol.addEnergyOne();
			ServiceLocator.getUserProfile().addEnergy(-1L);
			result = true;
		} else {
			WindowUtils.showNotEnoughEnergy();
		}
		
		return result;
	}

	@Override
	public void onQuestActivated(String key) {
	}
}
