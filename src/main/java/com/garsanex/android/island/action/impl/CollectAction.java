/*
 * Opens the resource dialog for buildingId with money2 as the amount and slot type 0, limited by
 * the warehouse's getAffordableCount for that amount. The collecting flag turns repeat execute
 * calls into no-ops until the posted Runnable has shown the dialog.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.action.BaseAction;
import com.garsanex.android.island.services.ServiceLocator;

public class CollectAction extends BaseAction {
    private String buildingId;
    private int slotIndex;
    boolean collecting = false;



    @Override
    public void execute() {
        if (!collecting) {
            collecting = true;
            collect();
        }
    }

    private void collect() {
        final int slotType = 0;
        final int amount = getMoney2();
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                int secondaryResourceMax = ServiceLocator.getUserProfile().getWarehouse().getAffordableCount(amount);
                ResourceDialogLauncher.showWithLimits(buildingId, amount, slotType, secondaryResourceMax);
                // Cleared only after showWithLimits returns; if it throws, the flag stays set and
                // later execute calls do nothing.
                collecting = false;
            }
        });
    }


    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }
}
