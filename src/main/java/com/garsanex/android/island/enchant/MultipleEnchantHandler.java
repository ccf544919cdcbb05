/*
 * Handles the enchantMultiple type. It is eligible for the same buildings as the profit and
 * experience enchants, and it reports its bonus as a percentage.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;

public class MultipleEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantMultiple";

    public MultipleEnchantHandler()
    {
        sType = type;
    }

    public boolean buildingFilter(Building building)
    {
        return (building.state() == Building.STATE_WORKING && building.maxCash() > 0 && !building.isPiastresProfit() && !BonusHandlerHelper.isBase(building) && !building.enchantDisable());
    }

    public int bonusValue(Object data)
    {
        int mult = super.bonusValue(data);
        // A zero from the base handler is reported as 100. That equals a factor of 1 once divided
        // by 100, as the profit and experience handlers do with the enchantMultiple value.
        if (mult == 0)
           mult = 100;
        return mult;
    }
}
