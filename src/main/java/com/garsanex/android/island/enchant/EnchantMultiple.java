/*
 * Enchant for the enchantMultiple effect, the percentage the profit and experience enchants read
 * through getTotalEffect and divide by 100; its canApply uses the same profitable, enabled,
 * unlocked type 3 rule.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;

public class EnchantMultiple extends Enchant {
    public EnchantMultiple() {
        effectName = "enchantMultiple";
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && building.getProfit() > 0 && !building.isDisabled() && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }

    @Override
    public int getValue(Object o) {
        // Mapping 0 to 100 keeps a divide-by-100 scale neutral, while a nonzero result such as 150
        // passes through unchanged.
        int result =  super.getValue(o);
        // no multiplier means 100 percent
        return result == 0 ? 100 : result;
    }
}
