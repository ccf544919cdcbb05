/*
 * Places the bridge architect NPC on the island map and answers quest callbacks for it. The
 * constructor stores the bridge model, fixes the sprite size, sets the grid position from SIZE and
 * registers the NPC with the achievement tracker. Toggle and visibility callbacks add or remove
 * the BaseNpc badge, and a removeSelf event takes the NPC off the map. Condition checks either
 * apply a task reward or open a donation dialog that spends money and advances a quest counter.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.bridge.BridgeActivator;
import com.garsanex.android.island.bridge.BuildingActions;
import com.garsanex.android.island.dialogs.DonateDialog;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

public class BridgeArchitectNpc extends BaseNpc implements QuestListener {

	public static final ShortPoint SIZE = new ShortPoint(73, 51);

	private BridgeActivator model;

	public BridgeArchitectNpc(final IslandMap grid, final BridgeActivator newModel) {
		super(grid, "bridge_architect");

		model = newModel;

        // Fixes the content size at 32 by 54 before anything reads it; BaseNpc's badge placement
        // and containsPoint use this size.
        sprite.setContentSize(32, 54);
		setGridPosition(SIZE);

		ServiceLocator.getAchievementTracker().addAchievement(this);
	}

	@Override
	public String getLabel() {
		return "bridge_architect";
	}

	@Override
	public String getTitle() {
		return IslandGameController.getLocalizedString("architectName");
	}

	@Override
	public String getSubtitle() {
		return IslandGameController.getLocalizedString("architectTitle");
	}

	@Override
	public String getIconPath() {
		return "architectAvatar.png";
	}

	@Override
	public void onQuestActivated(String questName) {
	}

	@Override
	public void onQuestToggled(boolean isActive) {
		// Active quests show the mirrorSprites badge; inactive ones remove it.
		if (isActive) {
			mirrorSprites();
        } else {
			hideBadge();
        }
	}

	@Override
	public void setVisible3(boolean isVisible) {
		if (isVisible) {
			clearSprites();
        } else {
			hideBadge();
        }
	}
	
	@Override
	public void onQuestEvent(String eventName, String params) {
		if (eventName != null) {
			if (eventName.equals("removeSelf")) {
				leaveAndHide();
			}
		}

	}

    private void leaveAndHide() {
        // Detaches the NPC and stops it receiving touches; unlike WonderGirlNpc it leaves the
        // MapLayer node list untouched.
        detach();
        MapLayer.getTouchHandler().removeTarget(this);
    }

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean onConditionChecked(final QuestCondition condition,
			final int progress) {
		// Only buyRequiredItems, written here without a trailing colon, counts as processed.
		// donateMoney opens the dialog but still returns false, and other actions do nothing.
		boolean processed = false;
		final String action = condition.getAction();
		if (action.equals("buyRequiredItems")) {
			BuildingActions.applyTaskReward(condition);
			processed = true;
		} else if (action.equals("donateMoney")) {
			// The dialog limit is the amount still owed, the required count minus
			// condition.getProgress() rather than the progress argument; for example, 1000
			// required with 400 given offers up to 600.
			DonateDialog.show(new DonateDialog.DonateCallback() {
				@Override
				public void onAmountChosen(long amount) {
					// Subtracts the chosen amount from money, adds it to the counter named
					// counter_<questId>_money1, then asks open windows to refresh.
					ServiceLocator.getUserProfile().changeMoney(-amount);
					AchievementManager.getInstance().increaseCounter(amount,
							"counter_" + condition.getQuestId() + "_money1");
					EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
				}
			}, condition.getRequiredCount() - condition.getProgress(),
					condition.getLongDescription());
		}

        return processed;
	}


    @Override
	public void swimAnimName() {
		// Unlike the other NPCs, this override does not test the placement mode itself; it revokes
		// bridge_architect and sets the architect-hired counter to 1.
		ServiceLocator.getAchievementTracker().revoke(getLabel());
		AchievementManager.getInstance().setCounter(1L, "count_bridge_upgrade3_3_architect_hired");
	}
	
}
