/*
 * Handles the enchant-upgrade enchant, whose values other handlers add into their multiplier.
 * Placing it on, or removing it from, a working enchant-capable building makes the game service
 * recompute staff and then energy.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantEnhanceEnchantHandler extends EnchantHandler
{
	public static final String type = "enchantEnchantsUpgrade";
	
	public EnchantEnhanceEnchantHandler()
	{
		super();
		sType = type;
	}
	
	@Override
	public void onBuildingSelected(Building building, int time)
	{
		ServiceLocator.getGameService().recalcStaff();
		ServiceLocator.getGameService().recalcEnergy();
	}
	
	@Override
	public void onRemoveOnWarehouse(String enchant, Object param)
	{
		ServiceLocator.getGameService().recalcStaff();
		ServiceLocator.getGameService().recalcEnergy();
	}
	
	@Override
	public boolean buildingFilter(Building building)
	{
		return building.state() == Building.STATE_WORKING 
				&& building.enchantsEnabled();
	}

}
