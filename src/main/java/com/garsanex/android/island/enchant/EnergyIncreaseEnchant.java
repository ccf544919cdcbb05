/*
 * Energy enchant for buildings in state 3 that use energy: applying it triggers an energy
 * recalculation and shows the menu, and onEvent adds the difference between the building's
 * recomputed and current electricity use to the counter.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnergyIncreaseEnchant extends Enchant
{
    public EnergyIncreaseEnchant() {
        effectName = "enchantEnergyIncrease";
    }

    @Override
    public boolean canApply(Building building)
    {
        return building.getState() == 3 && building.hasEnergyUse();
    }

    @Override
    public void onEvent(String eventName, Object param) {
        // param must be a Building, otherwise the cast throws.
        Building building = (Building)param;

        int oldEnergy = building.getElectricityUse();

        int counter = building.getEnergyUse();
        counter += building.getUpgradeLevel() * building.getUpgradeEnergy();

        // Global values are percentages divided by 100, while the totem values below are used as
        // fractions unchanged; energy 10 at upgrade level 2 with upgrade energy 5 gives 20, a
        // global mult of 50 makes 30, a totem mult of 0.1 makes 33, and an old use of 25 adds 8 to
        // the counter.
        float energyAdd = ServiceLocator.getServerStore().getGameParam("global_electricity", "add") / 100.0f;
        float energyMult = ServiceLocator.getServerStore().getGameParam("global_electricity", "mult") / 100.0f;

        counter = (int)((float)counter * (1.0f + energyMult));
        counter = (int)(counter + energyAdd);

        energyAdd = ServiceLocator.getMapController().getBuildingParams().getBuildingParam(building, "totem_electricity", "add");
        energyMult = ServiceLocator.getMapController().getBuildingParams().getBuildingParam(building, "totem_electricity", "mult");

        counter = (int)((float)counter * (1.0f + energyMult));
        counter = (int)(counter + energyAdd);

        ServiceLocator.getCounter().add(-oldEnergy + counter);
    }

    @Override
    public void onApply(Building target, int level) {
        ServiceLocator.getCapacityManager().recalculateEnergy();
        ServiceLocator.getGameController().showMenu();
    }

    @Override
    public void onUpdate(Object param)
    {
        super.onUpdate(param);
    }
}
