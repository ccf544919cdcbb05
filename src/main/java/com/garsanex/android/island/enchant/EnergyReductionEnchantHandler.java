/*
 * Handles the energy-reduction enchant on working, non-base buildings that allow enchants.
 * Selecting a building triggers a full energy recalculation. Moving the enchant to the warehouse
 * sends the gap between the building's dictionary energy and its current energy to the map's
 * used-energy total.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnergyReductionEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantEnergyReduction";

    public EnergyReductionEnchantHandler()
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

        // For example, a dictionary value of 10 and a current value of 6 give 4. If the two values
        // already match, the gap is 0.
        int diff = energyNeed - energySphere;

        ServiceLocator.getMapState().applyUsedEnergy(diff);
    }

    @Override
    public void onAllRemove(Object data)
    {
        super.onAllRemove(data);
    }
}
