/*
 * Drives a second pier that moves from locked (state 8) to broken (2) to working (3) and serves as
 * the Atlas hotel once working. A "NotifyRegionUnlocked" listener moves it from 8 to 2 once the
 * grid state's isCellFull(7) is true, adds its total cost to the "count_luxury_level" counter and
 * unregisters itself. startRepair takes the repair cost from the profile's money and lands a
 * helicopter, and loading a save in state 3 lands one again. The info panel text depends on the
 * state, and in state 3 it also shows collected profit and remaining time.
 */
package com.garsanex.android.island.building;

import android.widget.LinearLayout;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.HelicopterNode;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.GridState;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class HotelAtlasBuilding extends Building {
    /**
     * Registered in the constructor and removed either by getOrigPrice after unlocking or by
     * detach.
     */
    private EventListener regionListener = new EventListener("NotifyRegionUnlocked") {
        @Override
        public void onEvent(Object sender, Object context) {
            HotelAtlasBuilding.this.getOrigPrice();
        }
    };

    public HotelAtlasBuilding(IslandMap gridRef, String buildingName) {
        super(gridRef, buildingName);
        EventBus.getInstance().addListener(regionListener);
    }

    @Override
    public void detach() {
        super.detach();
        EventBus.getInstance().removeListener(regionListener);
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        super.loadSaveData(data);
        if (state2 == 3) {
            getLuxuryExchangeRate();
        }
    }

    private void getOrigPrice() {
        GridState cellStateService = ServiceLocator.getGridState();
        // Both checks are needed: the listener stays registered in every state until unlocking,
        // and only state 8 may unlock.
        if ((state2 == 8) && cellStateService.isCellFull(7)) {
            setState(2);
            AchievementManager.getInstance().increaseCounter(getTotalCost(), "count_luxury_level");
            EventBus.getInstance().removeListener(regionListener);
        }
    }

    @Override
    public boolean clearSprites() {
        // States 2 and 8 keep their sprites; other states defer to Building.
        if (state2 != 2 && state2 != 8) {
            return super.clearSprites();
        } else {
            return false;
        }
    }

    @Override
    public boolean isPlaceable() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean isBroken() {
        // Reports broken only when the player can also afford the repair, so 500 money against a
        // repair cost of 800 gives false.
        long money = ServiceLocator.getUserProfile().getMoney();
        long repairCost = getRepairCost();
        return super.isBroken() && money >= repairCost;
    }

    @Override
    public void setState(int state) {
        // A move from 3 back to 2 is ignored, so a working hotel cannot return to the broken
        // state.
        if (state == 2 && this.state2 == 3) {
            return;
        }

        super.setState(state);
    }

    @Override
    public int getRepairCost() {
        // Any failure reading "repair_cost_value", such as a missing key or a non-Integer value,
        // leaves the cost at 0.
        int repairCost = 0;
        try {
            repairCost = (int) properties.get("repair_cost_value");
        } catch (Exception e) {
        }

        return repairCost;
    }

    @Override
    public int getRandomReward() {
        return 300;
    }

    private void getLuxuryExchangeRate() {
        // A new helicopter is made on each call, added to the grid and to the map layer at z order
        // 17, and landed at once.
        HelicopterNode helicopter = new HelicopterNode();
        grid.addObject(helicopter);
        ServiceLocator.getResourceLoader().getLayer("map").addChild(helicopter, 17);
        helicopter.landNow();
    }

    @Override
    public void startRepair() {
        // In state 2 the cost is checked and taken before the helicopter lands; too little money
        // shows the dialog and returns before setState, so the state stays 2.
        if (state2 == 2) {
            long money = ServiceLocator.getUserProfile().getMoney();
            long repairCost = getRepairCost();
            if (money < repairCost) {
                WindowUtils.showNotEnoughMoneyDialog(1);
                return;
            }
            ServiceLocator.getUserProfile().addMoney(-repairCost);
            getLuxuryExchangeRate();
        }
        // Also reached from any state other than 2, with no charge and no helicopter.
        setState(3);
    }

    /**
     * False only while locked in state 8, which makes getTotalCost return 0 then.
     */
    public boolean getBaseCost() {
        return state2 != 8;
    }

    @Override
    public long getTotalCost() {
        if (getBaseCost()) {
            return super.getTotalCost();
        } else {
            return 0;
        }
    }

    @Override
    public void fillInfoLayout(BuildingWindow.InfoCallback oceanIzDays, LinearLayout layout) {
        layout.removeAllViews();

        switch (state2) {
            case 8: {
                String text = IslandGameController.getLocalizedString("brokenSecondPierText1");
                layout.addView(createPlainTextView(text, "#733600", false));
                break;
            }

            case 2: {
                String text = IslandGameController.getLocalizedString("brokenSecondPierText2");
                // The broken-state text takes the repair cost as its format argument.
                layout.addView(createPlainTextView(String.format(text, getRepairCost()), "#733600", false));
                break;
            }

            case 3: {
                String text = IslandGameController.getLocalizedStringById(R.string.atlas_info_text);
                layout.addView(createPlainTextView(text, "#733600", false));

                int profit = getProfit();

                // Profit rows appear only when getProfit is above 0, and the estimate row only
                // while less than the profit has been collected: with 120 of 300 collected both
                // rows show, with 300 of 300 only the first.
                if (profit > 0) {
                    int collectedAmount = getCollectedAmount();

                    String format;
                    String icon;

                    // Piastre payment picks the second currency's text and icon.
                    if (isPaidWithPiastres()) {
                        format = IslandGameController.getLocalizedString("cashComplexTextMoney2Value");
                        icon = "cash_piaster.png";
                    } else {
                        format = IslandGameController.getLocalizedString("cashComplexTextMoney1Value");
                        icon = "cash.png";
                    }

                    text = IslandGameController.getLocalizedString("cashComplexTextMoney2Caption");

                    layout.addView(createInfoRow(text,
                            String.format(format, CommonUtils.formatNumberWithSpaces(collectedAmount), CommonUtils.formatNumber(profit)),
                            icon, 0));

                    if (collectedAmount < profit) {
                        text = IslandGameController.getLocalizedString("cashEstimatedComplexTextValue");
                        int fullTime = (int) getRemainingTime();

                        layout.addView(createInfoRow(IslandGameController.getLocalizedString("cashEstimatedComplexTextCaption"),
                                String.format(text, IslandUtils.formatDuration(fullTime)),
                                "cash_estimated.png",
                                -1));
                    }
                }
            }
        }
    }

    @Override
    public String getBrokenTitle() {
        return "pier_broken";
    }

    @Override
    public String getUpgradeTitle() {
        return "hotel_atlass";
    }

    @Override
    public boolean isSellable() {
        return false;
    }


    @Override
    public boolean needsWarehouse() {
        return false;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public void decrementBrokenCount() {
    }

    @Override
    public void incrementBrokenCount() {
    }

}
