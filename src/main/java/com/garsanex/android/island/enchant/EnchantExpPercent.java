/*
 * Experience percent enchant with the same admission rules as the plain experience one; getValue
 * turns slot enchant names into an integer percentage, summing per-slot values and scaling the sum
 * by the enchantMultiple total.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantExpPercent extends Enchant {
    public EnchantExpPercent() {
        effectName = "enchantExpPercent";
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
        // A Building is read through its enchant slots, a String array is used as the name list;
        // anything else leaves the list null and the result 0.
        if(o instanceof Building) {
            Building building = (Building)o;
            enchants = building.getEnchantSlots() != null ? building.getEnchantSlots().getEnchantNames() :null;
        } else if(o instanceof String[]) {
            enchants = (String[])o;
        }

        int result = 0;
        if(enchants != null && enchants.length > 0) {
            try {
                for (int i = 0; i < enchants.length; i++) {
                    if(enchants[i] != null && !enchants[i].equals("empty")) {
                        // Per slot: configured value times 100 times getMultiplier, rounded before
                        // adding, so 0.123 becomes 12 rather than carrying the fraction.
                        double val = Double.valueOf(ServiceLocator.getEnchantConfig().getEffectValue(enchants[i], effectName)).doubleValue() * 100d * getMultiplier(enchants);
                        result += (int) Math.round(val);
                    }
                }
                // A sum of 20 with an enchantMultiple total of 100 stays 20, with 50 it becomes
                // 10, and a total of 0 turns it into 0.
                result = Math.round((ServiceLocator.getEnchantConfig().getTotalEffect("enchantMultiple", enchants))/100f * result);
            } catch (Exception e) {
                // On any exception the sum accumulated so far is returned as is.
                e.printStackTrace();
            }
        }
        return result;
    }
}
