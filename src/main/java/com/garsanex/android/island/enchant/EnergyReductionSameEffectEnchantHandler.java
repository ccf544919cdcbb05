/*
 * Handles the same-effect variant of the energy-reduction enchant, with the same eligibility and
 * flow. Selecting a building recalculates energy. Warehouse removal adds the gap between the
 * dictionary energy and the current energy to used energy.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnergyReductionSameEffectEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantEnergyReductionSameEffect";

    public EnergyReductionSameEffectEnchantHandler()
    {
        sType = type;
    }

    public boolean buildingFilter(Building building)
    {
        return (building.state() == Building.STATE_WORKING && !BonusHandlerHelper.isBase(building) && !building.enchantDisable());
    }

    public void onBuildingSelected(Building building, int slot)
    {
        ServiceLocator.getGameService().recalcEnergy();
    }

    public void onRemoveOnWarehouse(String enchantName, Object data)
    {
        Building b = (Building) data;
        int energyNeed = b.energyFromDict();
        int energySphere = b.energy();

        // The gap is positive when the building now draws less than its dictionary value. For
        // example, 12 and 9 give 3.
        int diff = energyNeed - energySphere;

        ServiceLocator.getMapState().applyUsedEnergy(diff);
    }

    @Override
    public void onAllRemove(Object data)
    {
        super.onAllRemove(data);
    }

}
