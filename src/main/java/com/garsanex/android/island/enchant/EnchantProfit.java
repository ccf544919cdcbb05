/*
 * Profit enchant: canApply admits profitable, enabled, unlocked type 3 buildings not passed by
 * BonusCheck.isAvailable, and getValue turns a building's slot enchant names into an integer
 * profit bonus scaled by the enchantMultiple percentage.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantProfit extends Enchant {
    public EnchantProfit() {
        effectName = "enchantProfit";
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && building.getProfit() > 0 && !building.isDisabled() && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }

    @Override
    public int getValue(Object o) {
        String[] enchants = null;
        // Accepts a Building, via its enchant slots, or a raw String array of names; other input,
        // or a building with no slots, gives 0.
        if(o instanceof Building) {
            Building building = (Building)o;
            enchants = building.getEnchantSlots() != null ? building.getEnchantSlots().getEnchantNames() : null;
        } else if(o instanceof String[]) {
            enchants = (String[])o;
        }

        int result = 0;
        if(enchants != null && enchants.length > 0) {
            try {
                for (int i = 0; i < enchants.length; i++) {
                    if(enchants[i] != null && !enchants[i].equals("empty")) {
                        // Slots that are null or "empty" are skipped; each other one adds its
                        // value times 100 times getMultiplier, rounded: 0.1 with multiplier 1 adds
                        // 10.
                        double val = Double.valueOf(ServiceLocator.getEnchantConfig().getEffectValue(enchants[i], effectName)).doubleValue()* 100d * getMultiplier(enchants);
                        result += (int) Math.round(val);
                    }
                }
                // With three slots of 10 and an enchantMultiple total of 120, the sum 30 becomes
                // 36.
                result = Math.round((ServiceLocator.getEnchantConfig().getTotalEffect("enchantMultiple", enchants)) /100f * result);
            } catch (Exception e) {
                // Any exception ends the calculation and returns the partial sum.
                e.printStackTrace();
            }
        }
        return result;
    }
}
