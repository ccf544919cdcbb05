/*
 * Computes the collect-time enchant bonus as a whole percentage. Each filled slot's enchant value
 * is scaled by any upgrade enchants in the same slots. The sum is then scaled by the
 * multiple-enchant value from the enchant service. Only buildings that are working, hold cash, do
 * not earn piastres, are not a base and allow enchants qualify.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class CollectTimeEnchantHandler extends EnchantHandler
{
	public static final String type = "enchantCollectTime";
	
	public CollectTimeEnchantHandler()
	{
		super();
		sType = type;
	}
	
	@Override
	public boolean buildingFilter(Building building)
	{
		// Every condition must hold, so a building whose maxCash is zero or below is rejected even
		// while working.
		return building.state() == Building.STATE_WORKING 
				&& building.maxCash() > 0 
				&& !building.isPiastresProfit()
				&& !BonusHandlerHelper.isBase(building)
				&& !building.enchantDisable();
	}
	
	@Override
	public int bonusValue (Object object)
	{
		String[] slots = null;
		
		if (object instanceof Building)
		{
			Building building = (Building) object;
			if (building.slots() != null)
				slots = building.slots().getContents();
		}
		else if (object instanceof String[])
		{
			slots = (String[]) object;
		}
		
		int result = 0;
		 
		if (slots != null && slots.length > 0)
		{
			try
			{
				
                for (int i = 0; i < slots.length; ++i)
                {
                    String curEnchant = slots[i];
                    // Null and "empty" slots are skipped. getEnchantEnhanceMult is recomputed over
                    // the whole slot array for each filled slot.
                    if (curEnchant != null && !curEnchant.equals("empty"))
                        result += (int)Math.round(ServiceLocator.getEnchantService().enchantValue(curEnchant, sType)*100.0*getEnchantEnhanceMult(slots));
                
				}
                // The multiple-enchant value is read as a percentage: with 150, a sum of 10
                // becomes 15. If an exception occurs, whatever sum was reached before it is
                // returned.
                result = Math.round(result * (ServiceLocator.getEnchantService().instantEnchantValue("enchantMultiple",slots)/100f));
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
