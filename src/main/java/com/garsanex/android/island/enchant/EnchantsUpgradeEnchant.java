/*
 * Upgrade enchant whose slot presence raises the other enchants' multiplier; it accepts buildings
 * in state 3 that need an enchant and use no energy.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.building2.Building;

public class EnchantsUpgradeEnchant extends Enchant {

    public EnchantsUpgradeEnchant() {
        this.effectName = "enchantEnchantsUpgrade";
    }

    @Override
    public boolean canApply(Building target) {
        return target.getState() == 3 &&
               target.needsEnchant() &&
               !target.hasEnergyUse();
    }
}
