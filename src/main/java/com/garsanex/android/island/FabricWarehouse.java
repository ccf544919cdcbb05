/*
 * Tracks how many fabric resources are stored against a capacity limit, and sells upgrades that
 * raise that limit. Each upgrade level indexes limitsByLevel for the amount added and costsByLevel
 * for the price; the first two levels are paid in coins and the rest in gold. expand checks
 * payment through tryPurchase, charges, raises currentLimit and advances the level.
 * recountResources rebuilds the stored count from the profile's resource manager, canStore checks
 * additions against the limit, and toMap, loadFromMap and reset save, restore and reinitialise the
 * three counters.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class FabricWarehouse {

    /**
     * Amount added to the current limit by the upgrade at each level index.
     */
    public static final int [] limitsByLevel = new int[]{ 5,
                                                          7,
                                                          8,
                                                          10,
                                                          14,
                                                          15,
                                                          18,
                                                          20,
                                                          23,
                                                          25};
    /**
     * Price of the upgrade at each level index, in coins for indexes 0 and 1 and in gold from
     * index 2.
     */
    public static final int [] costsByLevel = {1000,
                                               450000,
                                               10,
                                               12,
                                               15,
                                               18,
                                               22,
                                               24,
                                               28,
                                               30};

    /**
     * Ten, one per entry in limitsByLevel.
     */
    public static final int levelCount = limitsByLevel.length;

    private int currentLimit = 5;
    private long currentResourceCount = 0;
    private int currentUpgradeLevel = 0;

    private HashMap<String, Object> extraData = new HashMap<String, Object>();


    public int getLimit()
    {
        return currentLimit;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("currentResourceCount", currentResourceCount);
        map.put("currentLimit", currentLimit);
        map.put("currentUpgradeLevel", currentUpgradeLevel);
        return map;
    }

    public void loadFromMap(HashMap<String, Object> map) {
        // Each key is optional, so a partial or null map keeps the current values for the missing
        // fields.
        if(map != null && map.containsKey("currentResourceCount"))
            currentResourceCount = CommonUtils.toInt(map.get("currentResourceCount"));
        if(map != null && map.containsKey("currentLimit"))
            currentLimit = CommonUtils.toInt(map.get("currentLimit"));
        if(map != null && map.containsKey("currentUpgradeLevel"))
            currentUpgradeLevel = CommonUtils.toInt(map.get("currentUpgradeLevel"));
    }

    public void reset()
    {
        currentLimit = 5;
        currentResourceCount = 0;
        currentUpgradeLevel = 0;
    }

    public int getLevel()
    {
        return currentUpgradeLevel;
    }

    public int getCapacity()
    {
        // The limit after buying the next upgrade. Example: at level 0 with limit 5 this is 5 + 5
        // = 10, and after that purchase, level 1 gives 10 + 7 = 17.
        return currentLimit + limitsByLevel[currentUpgradeLevel];
    }

    public int getCost()
    {
        return costsByLevel[currentUpgradeLevel];
    }

    public boolean tryPurchase()
    {
        // Once the level reaches levelCount there is nothing left to buy, so the dialog is shown
        // instead of a charge.
        if(currentUpgradeLevel >= levelCount)
        {
            showMaxUpgradedDialog();
            return false;
        }

        boolean hardCurrencyUsed = false;
        // The level decides the currency. Levels 0 and 1 go through takeCoins with dialog type 0,
        // higher levels through takeGold with type 1, and both receive the negated cost.
        if(currentUpgradeLevel <= 1) {
            hardCurrencyUsed = ServiceLocator.getUserProfile().takeCoins((long) -getCost());
            if(!hardCurrencyUsed)
                WindowUtils.showNotEnoughMoneyDialog(0);
        }
        else {
            hardCurrencyUsed = ServiceLocator.getUserProfile().takeGold(-getCost());
            if(!hardCurrencyUsed)
                WindowUtils.showNotEnoughMoneyDialog(1);
        }

        return hardCurrencyUsed;
    }

    public void expand()
    {
        // Payment is checked first so a failed check leaves limit and level unchanged.
        if (!tryPurchase())
            return;

        String moneySubType = null;
        if(currentUpgradeLevel <= 1) {
            moneySubType = "money1";
            ServiceLocator.getUserProfile().deductCoins((long) -getCost());
        }
        else {
            moneySubType = "money2";
            ServiceLocator.getUserProfile().deductGold((long) -getCost());
        }

        // The limit is raised and the event logged before the level is incremented. That way
        // getCapacity and getCost still refer to the upgrade just bought, and expandLevel reports
        // the new level.
        currentLimit = getCapacity();
        EventLogger.getInstance().logEvent("fabric_wh_expand_bought", "expandLevel", currentUpgradeLevel + 1,
                "limit", currentLimit, "moneyType", moneySubType, "cost", getCost());

        currentUpgradeLevel++;
        ServiceLocator.getGameController().isRunning();
    }

    public void addResources(long count)
    {
        currentResourceCount += count;
    }

    public boolean canStore(long count)
    {
        // Compares with currentLimit. Example: with 8 stored and a limit of 10, storing 3 gives 11
        // and fails, while storing 2 succeeds.
        return currentResourceCount + count <= currentLimit;
    }

    public long getResourceCount()
    {
        return currentResourceCount;
    }

    public void recountResources()
    {
        // Reset first so repeated recounts do not add up.
        currentResourceCount = 0;
        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for(String name : rm.getResourceNames())
        {
            if(!ServiceLocator.getUserProfile().getResourceManager().isResource(name))
                continue;

            String type = rm.getType(name);
            String subType = rm.getSubtype(name);
            boolean hidden = rm.isHidden(name);
            // Only visible resources of type "resources" and subtype "fabric" are counted.
            if(!subType.equals("fabric") || !type.equals("resources") || hidden)
                continue;

            long count = rm.getResourceCount(name);
            currentResourceCount += count;
        }
    }

    public static void showMaxUpgradedDialog()
    {
        String title = Localization.getLocalizedStringById(R.string.warningTitleText);
        String msg = Localization.getLocalizedStringById(R.string.fabric_warehouse_max_upgraded);
        String ok = Localization.getLocalizedStringById(R.string.buttonOkText);
        MessageDialog.show(title, msg, ok, null);
    }
}
