/*
 * Maps enchant names to classes in a static table and creates each enchant through its public
 * no-argument constructor, returning a new object on every call. An unknown name returns null
 * without reflection. A class that lacks such a constructor or fails while constructing also
 * returns null, after the exception is printed.
 */
package com.garsanex.android.island.enchant;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class EnchantFactory {

    /**
     * Keys match the effect names the shown enchant classes set in their constructors, e.g.
     * "enchantCollectTime" maps to CollectTimeEnchant; a later put for the same key replaces the
     * earlier entry.
     */
    private static HashMap<String, Class> enchantClasses = new HashMap<String, Class>();

    static {
        enchantClasses.put("enchantProfit", EnchantProfit.class);
        enchantClasses.put("enchantCollectTime", CollectTimeEnchant.class);
        enchantClasses.put("enchantDestroyChance", DestroyChanceEnchant.class);
        enchantClasses.put("enchantRepairCost", EnchantRepairCost.class);
        enchantClasses.put("enchantExp", EnchantExp.class);
        enchantClasses.put("enchantProfitProbability", EnchantProfitProbability.class);
        enchantClasses.put("enchantExpPercent", EnchantExpPercent.class);
        enchantClasses.put("enchantEnergyReduction", EnchantEnergyReduction.class);
        enchantClasses.put("enchantEnergyIncrease", EnergyIncreaseEnchant.class);
        enchantClasses.put("enchantStaffReduction", EnchantStaffReduction.class);
        enchantClasses.put("enchantMultiple", EnchantMultiple.class);
        enchantClasses.put("enchantSlotIncrease", EnchantSlotIncrease.class);
        enchantClasses.put("enchantEnergyReduction", EnchantEnergyReduction.class);
        enchantClasses.put("enchantExpPercentProbability", EnchantExpPercentProbability.class);
        enchantClasses.put("enchantRepairTime", EnchantRepairTime.class);
        enchantClasses.put("enchantCollectTimeProbability", CollectTimeProbabilityEnchant.class);
        enchantClasses.put("enchantContractTime", ContractTimeEnchant.class);
        enchantClasses.put("enchantEnchantsUpgrade", EnchantsUpgradeEnchant.class);
    }

    public static Enchant create(String name) {
        Enchant enchant = null;
        Class clazz = enchantClasses.get(name);
        if (clazz != null) {
            try {
                Constructor constructor = clazz.getConstructor();
                enchant = (Enchant) constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return enchant;
    }
}
