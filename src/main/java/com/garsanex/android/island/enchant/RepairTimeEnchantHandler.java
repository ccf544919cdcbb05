/*
 * Enchant handler for the repair-time bonus: it decides which buildings qualify and turns a
 * building's slot contents, or a given array of enchant names, into one integer bonus scaled by
 * 100.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class RepairTimeEnchantHandler extends EnchantHandler
{
	static public final String type = "enchantRepairTime";
	
	public RepairTimeEnchantHandler()
	{
		super();
        sType = type;
	}
	
	
	@Override
	public boolean buildingFilter( Building b )
	{
		// A building qualifies only if it is working, has a positive repair cost, has no piastre
		// profit, is not a base and is not enchant-disabled.
		return b.state() == Building.STATE_WORKING && b.repairCost() > 0 && !b.isPiastresProfit() && !BonusHandlerHelper.isBase( b ) && !b.enchantDisable();
	}
	
	
	@Override
	public int bonusValue( Object arg )
	{
		String[] enchants = null;
		if (arg instanceof Building)
            enchants = ((Building)arg).slots() != null? ((Building)arg).slots().getContents() : null;
		else 
			if (arg instanceof String[]) enchants = (String[])arg;
		
		int val = 0;
        if (enchants != null && enchants.length > 0)
		{
			double valTmp;
			try
			{
				for (int i = 0; i < enchants.length; i++) 
					if (enchants[i] != null && !enchants[i].equals("empty"))
					{
						valTmp = Double.valueOf(ServiceLocator.getEnchantService().enchantValue(enchants[i], sType));
						// Each filled slot adds round(value × 100 × multiplier), so 0.15 at
						// multiplier 1.0 adds 15. Null and "empty" slots add nothing, and an
						// exception ends the loop, keeping the sum so far.
						val +=	(int)Math.round(valTmp*100 * getEnchantEnhanceMult(enchants));
					}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		return val;
	}

}
