/*
 * Maps bonus key strings to Bonus implementation classes and builds a new instance by reflection
 * through the public no-argument constructor.
 */
package com.garsanex.android.island.bonus2;

import java.util.HashMap;

public class BonusFactory {

    /**
     * Filled once in the static initializer; the keys are case-sensitive.
     */
    private static HashMap<String, Class> factories = new HashMap<>();

    static {
        factories.put("economyBonus", EconomyBonus.class);
        factories.put("timeBonus", TimeBonus.class);
        factories.put("profitBonus", ProfitBonus.class);
        factories.put("destroyBonus", DestroyBonus.class);
        factories.put("repairBonus", RepairBonus.class);
        factories.put("upgradeBonus", UpgradeBonus.class);
        factories.put("sellBonus", SellBonus.class);
        factories.put("collectCashBonus", CollectCashBonus.class);
        factories.put("relocateBonus", RelocateBonus.class);
        factories.put("extendWarehouse", ExtendWarehouseBonus.class);
        factories.put("restoreEnergyBonus", RestoreEnergyBonus.class);
        factories.put("breakChanceReductionBonus", BreakChanceBonus.class);
    }

    /**
     * Создаем объект бонуса из фабрики
     *
     * @param bKey - ключ бонуса
     * @return - полученный экземпляр бонуса
     */
    public static Bonus create(String bKey) {

        // An unknown key and any reflective failure, including a constructor exception or a class
        // that does not implement Bonus, both print a stack trace and return null, so callers must
        // check for null.
        Class bonusClass = factories.get(bKey);
        if (bonusClass != null) {
            try {
                return (Bonus) bonusClass.getConstructor(new Class[]{}).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
