/*
 * Declares the repair-cost enchant. It is offered only to working buildings with a positive repair
 * cost that do not earn piastres, are not base buildings, and allow enchants.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;

public class RepairCostEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantRepairCost";

    public RepairCostEnchantHandler()
    {
        sType = type;
    }

    public boolean buildingFilter(Building building)
    {
        return (building.state() == Building.STATE_WORKING && building.repairCost() > 0 && !building.isPiastresProfit() && !BonusHandlerHelper.isBase(building) && !building.enchantDisable());
    }

}
