/*
 * Collect-time enchant that admits only buildings in state 3 with positive profit that are not
 * paid with piastres, have no available bonus and are not enchant-disabled, and whose value is the
 * base per-slot sum scaled by the "enchantMultiple" percentage.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class CollectTimeEnchant extends Enchant {

    public CollectTimeEnchant() {
        this.effectName = "enchantCollectTime";
    }

    @Override
    public boolean canApply(Building target) {
        return target.getState() == 3 &&
               target.getProfit() > 0 &&
               !target.isPaidWithPiastres() &&
               !BonusCheck.isAvailable(target) &&
               !target.isEnchantDisabled();
    }

    @Override
    public int getValue(Object source) {
        int result = 0;
        String[] slots = null;
        if (source instanceof Building) {
            Building building = (Building) source;
            slots = building.getEnchantSlots() != null ? building.getEnchantSlots().getSlots() : null;
        } else if (source instanceof String[]) {
            slots = (String[]) source;
        }

        if (slots != null && slots.length > 0) {
            try {
                for (int i = 0; i < slots.length; i++) {
                    String key = slots[i];
                    if (key != null && !key.equals("empty")) {
                        // Each filled slot adds round(100 × ratio × multiplier), so two slots at
                        // ratio 0.1 with multiplier 1 give 10 + 10 = 20.
                        result += Math.round(100 * ServiceLocator.getStateStore().getRatio(key, effectName) * getMultiplier(slots));
                    }
                }
                // the "enchantMultiple" value is a percentage applied to the summed result
                float levelBonus = ServiceLocator.getStateStore().getStateValue("enchantMultiple", slots);
                // With levelBonus 150 a sum of 20 becomes round(1.5 × 20) = 30, and a levelBonus
                // of 0 yields 0; an exception before this line leaves the partial or unscaled sum
                // as the result.
                result = Math.round(levelBonus / 100 * result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
