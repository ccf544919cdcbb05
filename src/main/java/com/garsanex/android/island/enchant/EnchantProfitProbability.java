/*
 * Probability variant of the profit enchant, defining only its effect name and a canApply that
 * admits profitable, enabled, unlocked type 3 buildings not passed by BonusCheck.isAvailable.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;

public class EnchantProfitProbability extends Enchant {

    public EnchantProfitProbability() {
        effectName = "enchantProfitProbability";
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && building.getProfit() > 0 && !building.isDisabled() && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }
}
