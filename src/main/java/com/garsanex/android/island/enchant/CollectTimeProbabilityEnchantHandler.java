/*
 * Handles the collect-time probability enchant. It registers its type key and accepts the same
 * working, cash-holding, non-piastre, non-base, enchant-enabled buildings as the collect-time
 * enchant, using the base bonus calculation.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;

import java.util.HashMap;

public class CollectTimeProbabilityEnchantHandler extends EnchantHandler
{
	public static final String type = "enchantCollectTimeProbability";
	
	public HashMap<String, Object> mEnchants = new HashMap<String, Object>();
	
	public CollectTimeProbabilityEnchantHandler()
	{
		super();
		sType = type;
	}
	
	@Override
	public boolean buildingFilter(Building building)
	{
		return building.state() == Building.STATE_WORKING 
				&& building.maxCash() > 0 
				&& !building.isPiastresProfit()
				&& !BonusHandlerHelper.isBase(building)
				&& !building.enchantDisable();
	}

}
