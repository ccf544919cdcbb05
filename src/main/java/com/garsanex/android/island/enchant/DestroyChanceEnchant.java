/*
 * Destroy-chance enchant that admits only placeable buildings in state 3 that are not paid with
 * piastres, have no available bonus, are not enchant-disabled and use no energy.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;

public class DestroyChanceEnchant extends Enchant {

    public DestroyChanceEnchant() {
        this.effectName = "enchantDestroyChance";
    }

    @Override
    public boolean canApply(Building target) {
        return target.getState() == 3 &&
               target.isPlaceable() &&
               !target.isPaidWithPiastres() &&
               !BonusCheck.isAvailable(target) &&
               !target.isEnchantDisabled() &&
               !target.hasEnergyUse();
    }
}
