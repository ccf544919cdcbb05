/*
 * Enchant effect that touches energy: onApply ignores its arguments and has the capacity manager
 * recompute energy, while onEvent credits the player with a building's unused energy. canApply
 * admits unlocked type 3 buildings not passed by BonusCheck.isAvailable, with no profit or
 * disabled test.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantEnergyReduction extends Enchant {

    public EnchantEnergyReduction() {
        effectName = "enchantEnergyReduction";
    }

    @Override
    public void onApply(Building building, int lastSlot) {
        ServiceLocator.getCapacityManager().recalculateEnergy();
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 && !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }

    @Override
    public void onEvent(String event, Object o) {
        // o must be a Building or the cast throws; energy 10 with 4 used changes player energy by
        // +6.
        Building building = (Building)o;
        int energy = building.getEnergy();
        int use = building.getUsedEnergy();
        ServiceLocator.getPlayerStats().changeEnergy(energy - use);
    }

    @Override
    public void onUpdate(Object map) {
        super.onUpdate(map);

    }
}
