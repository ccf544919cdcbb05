/*
 * Experience enchant whose canApply admits profitable, enabled, unlocked type 3 buildings not
 * passed by BonusCheck.isAvailable, and whose getValue sums the configured effect of every filled
 * slot and scales it by the combined enchantMultiple percentage.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantExp extends Enchant {
    public EnchantExp() {
        effectName = "enchantExp";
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
        // Takes either a Building, read through its enchant slots, or a raw array of enchant
        // names; any other object, or a building without slots, returns 0.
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
                        // Each slot other than null or "empty" adds its value times 100 times
                        // getMultiplier, rounded per slot: two slots of 0.05 with multiplier 1
                        // give 5 + 5 = 10, and an enchantMultiple total of 150 makes that 15.
                        double val = Double.valueOf(ServiceLocator.getEnchantConfig().getEffectValue(enchants[i], effectName)).doubleValue() * 100d * getMultiplier(enchants);
                        result += (int) Math.round(val);
                    }
                }
                // scale the sum by the combined "enchantMultiple" percentage
                result = Math.round(ServiceLocator.getEnchantConfig().getTotalEffect("enchantMultiple", enchants)/100f * result);
            } catch (Exception e) {
                // An exception ends the work early and whatever sum was built so far is returned,
                // without the scaling step if the throw came before it.
                e.printStackTrace();
            }
        }
        return result;
    }
}
