/*
 * Tracks the fabric warehouse as three values: a capacity limit, a running count of stored fabric,
 * and an upgrade level that indexes two parallel tables of limit increments and prices. Callers
 * check canApplyResourceCount before applyResourceCount, or rebuild the count from the profile's
 * resources with recalculateResourcesCount. upgrade() runs canUpgrade() first, then charges the
 * price for the current level, raises the limit, logs, increments the level and saves the game.
 * save() and load() round-trip the three values through a string-keyed map, and reset() restores
 * the starting state.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;

public class FabricWarehouseManager {
    private static final int INITIAL_LIMIT = 5;

    /**
     * Indexed by currentUpgradeLevel, so entry i is added to the limit by the (i+1)-th upgrade;
     * from the start of 5, the first two upgrades give 5+5=10 and then 10+7=17.
     */
    public static final int[] UPGRADE_INCREMENT = {5, 7, 8, 10, 14, 15, 18, 20, 23, 25};
    /**
     * Parallel to UPGRADE_INCREMENT and read with the same level; entries 0 and 1 are charged in
     * money1 and the rest in money2, since canUpgrade and upgrade choose the currency by level.
     */
    public static final int[] MONEY_UPGRADE_PRICE = {1000, 450000, 10, 12, 15, 18, 22, 24, 28, 30};

    /**
     * Both tables have ten entries, so levels 0 to 9 can be bought and level 10 is the cap that
     * canUpgrade checks.
     */
    public static final int MAX_UPGRADE_LEVEL = UPGRADE_INCREMENT.length;

    private int currentLimit;
    private long currentResourceCount;
    private int currentUpgradeLevel;

    {
        // Gives every new manager the same starting state that reset() restores.
        currentLimit = INITIAL_LIMIT;
        currentResourceCount = 0;
        currentUpgradeLevel = 0;
    }

    public int getCurrentLimit() {
        return currentLimit;
    }

    public HashMap<String, Object> save () {
        HashMap<String, Object> saveArray = new HashMap<String, Object>();

        saveArray.put("currentResourceCount", currentResourceCount);
        saveArray.put("currentLimit", currentLimit);
        saveArray.put("currentUpgradeLevel", currentUpgradeLevel);

        return saveArray;
    }

    /**
     * Each key is applied only when present, so a null map or a missing key keeps the current
     * value; the resource count is read through getIntValue and widened to long.
     */
    public void load(HashMap<String, Object> loadData) {
        if(loadData != null && loadData.containsKey("currentResourceCount"))
            currentResourceCount = AndroidHelpers.getIntValue(loadData.get("currentResourceCount"));
        if(loadData != null && loadData.containsKey("currentLimit"))
            currentLimit = AndroidHelpers.getIntValue(loadData.get("currentLimit"));
        if(loadData != null && loadData.containsKey("currentUpgradeLevel"))
            currentUpgradeLevel = AndroidHelpers.getIntValue(loadData.get("currentUpgradeLevel"));
    }

    public void reset() {
        currentLimit = INITIAL_LIMIT;
        currentResourceCount = 0;
        currentUpgradeLevel = 0;
    }

    public int getCurrentUpgradeLevel() {
        return currentUpgradeLevel;
    }

    /**
     * Only valid while currentUpgradeLevel < MAX_UPGRADE_LEVEL; at the maximum this indexes past
     * the array.
     */
    public int getNextUpgradeLimit() {
        return currentLimit + UPGRADE_INCREMENT[currentUpgradeLevel];
    }

    public int getNextUpgradeMoneyPrice() {
        return MONEY_UPGRADE_PRICE[currentUpgradeLevel];
    }

    /**
     * Refuses and shows the max-upgrades alert once the level reaches MAX_UPGRADE_LEVEL, which
     * also keeps getNextUpgradeMoneyPrice from reading past its table; below the cap it asks the
     * profile whether the price can be deducted.
     */
    public boolean canUpgrade() {
        if(currentUpgradeLevel >= MAX_UPGRADE_LEVEL) {
            FabricWarehouseManager.showMaxUpgradesAlert();
            return false;
        }

        // The first two upgrades cost money1, the rest money2
        boolean canBuy;
        if(currentUpgradeLevel <= 1) {
            // The price is negated because the check is about applying a deduction; the alert gets
            // 0 on this money1 path and 1 on the money2 path below.
            canBuy = ServiceLocator.getProfileState().canApplyMoney1(-getNextUpgradeMoneyPrice());
            if(!canBuy) {
                WindowUtils.showNotEnoughMoneyAlert(0);
            }
        }else {
            canBuy = ServiceLocator.getProfileState().canApplyMoney2(-getNextUpgradeMoneyPrice());
            if(!canBuy) {
                WindowUtils.showNotEnoughMoneyAlert(1);
            }
        }

        return canBuy;
    }

    public void upgrade() {
        if(!canUpgrade())
            return;

        String moneyType;
        if(currentUpgradeLevel <= 1) {
            ServiceLocator.getProfileState().applyMoney1(-getNextUpgradeMoneyPrice());
            moneyType = "money1";
        }
        else {
            ServiceLocator.getProfileState().applyMoney2(-getNextUpgradeMoneyPrice());
            moneyType = "money2";
        }

        // The new limit is computed before the level is incremented, so it uses this upgrade's
        // increment; at level 1 with limit 10 this gives 10+7=17.
        currentLimit = getNextUpgradeLimit();

        // Logged before the increment, so expandLevel is the one-based number of the upgrade just
        // bought and cost re-reads the price that was charged.
        LogManager.instance().logEvent("fabric_wh_expand_bought", "expandLevel", currentUpgradeLevel + 1, "limit", currentLimit,
                "moneyType", moneyType, "cost", getNextUpgradeMoneyPrice());

        ++currentUpgradeLevel;
        // Saves straight after the purchase, so the charge and the new limit are stored together.
        ServiceLocator.getGameService().saveGame();
    }

    public void applyResourceCount(long amount) {
        currentResourceCount += amount;
    }

    /**
     * Compares the projected total with the limit: with 8 stored and a limit of 10, adding 2
     * passes and adding 3 fails. applyResourceCount does no check of its own.
     */
    public boolean canApplyResourceCount(long amount) {
        return (currentResourceCount + amount <= currentLimit);
    }

    public long getCurrentResourceCount() {
        return currentResourceCount;
    }

    /**
     * Rebuilds the count from zero. It adds the count of every resource that passes checkResource,
     * has type resources and subtype fabric, and is not hidden.
     */
    public void recalculateResourcesCount() {
        currentResourceCount = 0;

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        for(String resourceName : resourceManager.getResNames())
        {
            if(ServiceLocator.getProfileState().getResourceManager().checkResource(resourceName))
            {
                String type = resourceManager.resourceType(resourceName);
                String subType = resourceManager.resourceSubType(resourceName);
                boolean isResHidden = resourceManager.isResourceHidden(resourceName);
                if(subType.equals("fabric") && type.equals("resources") && !isResHidden)
                    currentResourceCount += resourceManager.resourceCount(resourceName);
            }
        }
    }

    public static void showMaxUpgradesAlert()
    {
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), 
        		Game.getStringById(R.string.fabric_warehouse_max_upgraded), 
        		Game.getStringById(R.string.buttonOkText), null);
    }

    /**
     * Holds the real limit and level while the deprecated override below is in effect.
     */
    private HashMap<String, Object> mCheatSave = new HashMap<String, Object>();

    @Deprecated
    public void setCheatyCurrentLimit() {
        mCheatSave.put("limit", currentLimit);
        mCheatSave.put("level", currentUpgradeLevel);

        // With both set to Integer.MAX_VALUE, canUpgrade reports the maximum and
        // canApplyResourceCount compares against the largest int.
        currentLimit = Integer.MAX_VALUE;
        currentUpgradeLevel = Integer.MAX_VALUE;
    }

    @Deprecated
    public void restoreRealWarehouseCapacity() {
        // With nothing stashed, this falls back to reset(), which also zeroes the resource count.
        if (mCheatSave.size() > 0) {
            currentLimit = AndroidHelpers.getIntValue(mCheatSave.get("limit"));
            currentUpgradeLevel = AndroidHelpers.getIntValue(mCheatSave.get("level"));
        } else {
            reset();
        }
    }

}
