/*
 * Declares the probability-based experience-percent enchant. It is offered only to working,
 * cash-producing, non-base buildings that allow enchants and do not earn piastres. Everything else
 * is inherited from the base handler.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;

public class ExpPersentProbabilityEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantExpPercentProbability";

    public ExpPersentProbabilityEnchantHandler()
    {
        sType = type;
    }

    public boolean buildingFilter(Building building)
    {
        return (building.state() == Building.STATE_WORKING && building.maxCash() > 0 && !building.isPiastresProfit() && !BonusHandlerHelper.isBase(building) && !building.enchantDisable());
    }
}
