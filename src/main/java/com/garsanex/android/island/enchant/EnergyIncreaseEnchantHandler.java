/*
 * Handles the energy-increase enchant on power stations. Selecting a building asks the game
 * service for a full energy recalculation. Moving the enchant to the warehouse recomputes the
 * station's output without it and applies the change to the map's total energy.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnergyIncreaseEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantEnergyIncrease";

    public EnergyIncreaseEnchantHandler()
    {
        sType = type;
    }

    public boolean buildingFilter(Building building)
    {
        // Only working power stations qualify, so no other building can hold this enchant.
        return (building.state() == Building.STATE_WORKING && building.isPowerStation());
    }

    public void onBuildingSelected(Building building, int slot)
    {
        ServiceLocator.getGameService().recalcEnergy();
    }

    public void onRemoveOnWarehouse(String enchantName, Object data)
    {
        Building b = (Building) data;
        int effectiveEnergy = b.effectiveEnergy();
        // This is the output before any enchant. For example, energy 10 plus upgrade level 2 times
        // 5 gives 20.
        int energy = b.energy() + b.upgradeLevel() * b.clearUpgradeEnergy();

        float percent = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add") / 100.f;
        // Continuing the example, a mult buff of 50 gives (int)(20 × 1.5) = 30. An add buff of 200
        // becomes 2 after the division, giving 32.
        energy = (int) ((int) (energy * (ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult") / 100.f + 1.f)) + percent);

        float add = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(b, "totem_electricity", "add");
        float mult = 1.f + ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(b, "totem_electricity", "mult");
        // With a totem mult of 0.1 and a totem add of 3, (int)(32 × 1.1) = 35, plus 3 gives 38.
        energy = (int) ((int) (energy * mult) + add);

        // The result is negative when the current effective output is above the recomputed value,
        // so the total goes down.
        int diff = -effectiveEnergy + energy;
        ServiceLocator.getMapState().applyTotalEnergy(diff);

    }

    @Override
    public void onAllRemove(Object data)
    {
        super.onAllRemove(data);
    }
}
