/*
 * Staff enchant paired with the energy one: onApply has the capacity manager recompute staff, and
 * onEvent credits the player with a building's totem-adjusted staff need minus its used staff.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantStaffReduction extends Enchant {
    public EnchantStaffReduction() {
        effectName = "enchantStaffReduction";
    }
    @Override
    public void onApply(Building building, int lastSlot) {
        ServiceLocator.getCapacityManager().recalculateStaff();
    }

    @Override
    public boolean canApply(Building building) {
        if(building.getType() == 3 &&  !BonusCheck.isAvailable(building) && !building.isLocked())
            return true;
        return false;
    }

    @Override
    public void onEvent(String event, Object o) {
        Building building = (Building)o;
        int staff = building.getStaff();
        int use = building.getUsedStaff();

        // staff after totem bonuses: base * (1 - mult), truncated, plus add
        float add = ServiceLocator.getWorld().getTotemManager().getBonus(building, "totem_staff_reduction", "add");
        // Staff 10, mult 0.25, add 1: 10 * 0.75 = 7.5 truncates to 7, plus 1 gives need 8; with 6
        // used, player staff changes by +2.
        int need = (int) ((int) (staff * (1f - ServiceLocator.getWorld().getTotemManager().getBonus(building, "totem_staff_reduction", "mult"))) + add);
        ServiceLocator.getPlayerStats().changeStaff(need - use);
    }
}
