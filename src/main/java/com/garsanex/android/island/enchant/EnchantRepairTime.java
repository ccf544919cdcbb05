/*
 * Repair time enchant: canApply requires a repair level above zero on an enabled, unlocked type 3
 * building not passed by BonusCheck.isAvailable, and getValue sums per-slot effect values into an
 * integer.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantRepairTime extends Enchant {
    public EnchantRepairTime() {
        effectName = "enchantRepairTime";
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && building.getRepairLevel() > 0 && !building.isDisabled() && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }

    @Override
    public int getValue(Object o) {
        String[] enchants = null;
        // A Building supplies names from its enchant slots, a String array is used directly; other
        // input gives 0.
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
                        // Each filled slot adds value times 100 times getMultiplier, rounded; two
                        // slots of 0.2 with multiplier 1 give 40.
                        double val = Double.valueOf(ServiceLocator.getEnchantConfig().getEffectValue(enchants[i], effectName)).doubleValue() * 100d * getMultiplier(enchants);
                        result += (int) Math.round(val);
                    }
                }
            } catch (Exception e) {
                // Unlike the profit and experience enchants, no enchantMultiple scaling follows
                // the loop, so an exception just returns the partial sum.
                e.printStackTrace();
            }
        }
        return result;
    }
}
