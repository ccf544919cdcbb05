/*
 * Repair cost enchant that overrides only canApply, admitting enabled, unlocked type 3 buildings
 * with a repair level above zero that BonusCheck.isAvailable does not pass.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;

public class EnchantRepairCost extends Enchant {
    public EnchantRepairCost() {
        effectName = "enchantRepairCost";
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && building.getRepairLevel() > 0 && !building.isDisabled() && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }
}
