/*
 * Maps enchant type keys to handler classes in a static table. Each request gets a fresh handler,
 * built by reflectively calling the class's no-argument constructor. Keys are spelled either
 * through the handler classes' type constants or as literal strings.
 */
package com.garsanex.android.island.enchant;

import java.util.HashMap;

public class EnchantHandlerFactory
{
    
    /**
     * Holds raw Class values. A class stored here needs a public no-argument constructor and must
     * extend EnchantHandler; otherwise makeHandler returns null.
     */
    private static HashMap<String, Class> sHandlers = new HashMap<String, Class>();
    
    static {
        sHandlers.put("enchantProfit", ProfitEnchantHandler.class);
        sHandlers.put(CollectTimeEnchantHandler.type, CollectTimeEnchantHandler.class);
        sHandlers.put(DestroyChanceEnchantHandler.type, DestroyChanceEnchantHandler.class);
        sHandlers.put("enchantRepairCost", RepairCostEnchantHandler.class);
        sHandlers.put("enchantExp", ExpEnchantHandler.class);
        sHandlers.put("enchantProfitProbability", ProfitProbabilityEnchantHandler.class);
        sHandlers.put("enchantExpPercent", ExpPersentEnchantHandler.class);
        sHandlers.put("enchantEnergyReduction", EnergyReductionEnchantHandler.class);
        sHandlers.put("enchantEnergyIncrease", EnergyIncreaseEnchantHandler.class);
        sHandlers.put("enchantStaffReduction", StaffReductionEnchantHandler.class);
        sHandlers.put("enchantMultiple", MultipleEnchantHandler.class);
        sHandlers.put("enchantSlotIncrease", SlotIncreaseEnchantHandler.class);
     	// Putting an existing key again replaces its entry with the same class, so the map keeps
     	// one entry per key.
     	sHandlers.put("enchantEnergyReduction", EnergyReductionEnchantHandler.class);
     	sHandlers.put("enchantExpPercentProbability", ExpPersentProbabilityEnchantHandler.class);
     	sHandlers.put("enchantRepairTime", RepairTimeEnchantHandler.class);
     	sHandlers.put(CollectTimeProbabilityEnchantHandler.type, CollectTimeProbabilityEnchantHandler.class);
     	sHandlers.put(ContractTimeEnchantHandler.type, ContractTimeEnchantHandler.class);
     	sHandlers.put(EnchantEnhanceEnchantHandler.type, EnchantEnhanceEnchantHandler.class);
     	sHandlers.put("enchantEnergyReductionSameEffect", EnergyReductionSameEffectEnchantHandler.class);
    }
    
    
    // Creates enchant handler with specified type
    public static EnchantHandler     makeHandler(String type)
    {
        // An unknown type returns null without error. Reflection or cast failures are printed and
        // also give null, so callers must check for null.
        Class creator = sHandlers.get(type);
        EnchantHandler   res = null;
        if (creator != null)
        {
            try
            {
                res = (EnchantHandler)(creator.getConstructor((Class[])null).newInstance());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }
}
