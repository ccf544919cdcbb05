/*
 * Handles the destroy-chance enchant. It accepts working, destroyable, non-piastre, non-base,
 * enchant-enabled buildings, and lets power stations through only when they are also cash
 * buildings; the bonus calculation is inherited.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;

public class DestroyChanceEnchantHandler extends EnchantHandler
{
	public static final String type = "enchantDestroyChance";
	
	public DestroyChanceEnchantHandler()
	{
		super();
		sType = type;
	}
	
	@Override
	public boolean buildingFilter(Building building)
	{
		return building.state() == Building.STATE_WORKING 
				&& building.canDestroy()
				&& !building.isPiastresProfit()
				&& !BonusHandlerHelper.isBase(building)
				&& !building.enchantDisable()
				&& (!building.isPowerStation() || building.isCashBuilding());
	}
	
}
