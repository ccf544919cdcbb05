/*
 * Probability variant of the collect-time enchant: it accepts the same buildings as
 * CollectTimeEnchant and takes its value from the base per-slot sum under its own effect name.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;

import java.util.HashMap;

public class CollectTimeProbabilityEnchant extends Enchant {

    public HashMap<String, Object> extras = new HashMap<>();

    public CollectTimeProbabilityEnchant() {
        this.effectName = "enchantCollectTimeProbability";
    }

    @Override
    public boolean canApply(Building target) {
        return target.getState() == 3 &&
               target.getProfit() > 0 &&
               !target.isPaidWithPiastres() &&
               !BonusCheck.isAvailable(target) &&
               !target.isEnchantDisabled();
    }
}
