/*
 * Quest listener that links the world wonder quest to one wonder badge object, which every
 * callback shares. It supplies a fixed icon, a fixed label and localized title and subtitle text.
 * It runs the condition actions the quest names, and shows or removes the badge when the quest is
 * toggled or its visibility changes. One action opens the battery dialog, whose callback later
 * feeds energy back into the same badge object.
 */
package com.garsanex.android.island.bridge;

import com.garsanex.android.island.GameEngineController;
import com.garsanex.android.island.building.WonderBadge;
import com.garsanex.android.island.dialogs.BatteryListDialog;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;

// Quest listener for world wonder
public class WorldWonderQuest implements QuestListener {

    private WonderBadge controller;

    public WorldWonderQuest(WonderBadge controller) {
        this.controller = controller;
    }

    @Override
    public String getIconPath() {
        return "wonderAvatar.png";
    }

    @Override
    public String getLabel() {
        return "world_wonder";
    }

    @Override
    public String getSubtitle() {
        return GameEngineController.getLocalizedString("worldWonderName");
    }

    @Override
    public String getTitle() {
        return GameEngineController.getLocalizedString("worldWonderName");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean onConditionChecked(QuestCondition condition, int phase) {
        String action;
        // Phase 0 selects the condition's first action; every other phase value selects its second
        // action.
        if (phase == 0) {
            action = condition.getAction();
        } else {
            action = condition.getSecondAction();
        }
        boolean result = false;
        // Action names must match exactly, including the trailing colon here; an unmatched name
        // leaves the result false.
        if (action.equals("buyRequiredItems:")) {
            BuildingActions.applyTaskReward(condition);
            result = true;
        } else if (action.equals("applyEnergy")) {
            result = controller.getOrigPrice();
        } else if (action.equals("bridgeApplyEnergyRoll")) {
            // Shortfall is required count minus progress, cut to int: required 10 with progress 4
            // gives 6.
            int needed = (int) (condition.getRequiredCount() - condition.getProgress());
            applyEnergyRoll(needed);
            // The check reports false even though the dialog is now open; any energy arrives later
            // through the dialog callback.
            result = false;
        }
        return result;
    }

    @Override
    public void onQuestActivated(String questKey) {
    }

    @Override
    public void onQuestEvent(String eventType, String questKey) {
        // Only the gotoNextStage event triggers work; every other event type is ignored.
        if (eventType.equals("gotoNextStage")) {
            controller.getLuxuryExchangeRate();
        }
    }

    @Override
    public void onQuestToggled(boolean enabled) {
        // Enabling animates the badge in. setVisible3 below uses ensureBadge for its visible case
        // instead.
        if (enabled) {
            controller.showBadgeAnimated();
        } else {
            controller.removeBadge();
        }
    }

    @Override
    public void setVisible3(boolean visible) {
        if (visible) {
            controller.ensureBadge();
        } else {
            controller.removeBadge();
        }
    }

    /**
     * Each energy amount the battery dialog reports through its callback is added to the badge
     * object.
     */
    private void applyEnergyRoll(int amount) {
        BatteryListDialog.show(
                new BatteryListDialog.EnergyCallback() {
                    @Override
                    public void onEnergyUsed(int energyAdded) {
                        controller.addEnergy(energyAdded);
                    }
                });
    }

}
