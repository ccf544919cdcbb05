/*
 * Probability variant of the experience percent enchant: it sets only its effect name and a
 * canApply admitting profitable, enabled, unlocked type 3 buildings not passed by
 * BonusCheck.isAvailable; all else is inherited from Enchant.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;

public class EnchantExpPercentProbability extends Enchant{
    public EnchantExpPercentProbability() {
        effectName = "enchantExpPercentProbability";
    }
    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && building.getProfit() > 0  && !building.isDisabled() && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }
}
