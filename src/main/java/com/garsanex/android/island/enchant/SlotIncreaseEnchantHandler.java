/*
 * Enchant handler that grows a building's slot list when the enchant is applied and shrinks it by
 * the same amount when the enchant goes back to the warehouse. The enchant service supplies the
 * number of slots: an explicit count if it is nonzero, otherwise the length of the slot array it
 * returns. Applying reads the name under "resourcesName" in mCurEnchant, and removal looks the
 * count up by the removed enchant's type.
 */
package com.garsanex.android.island.enchant;

import android.util.Log;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class SlotIncreaseEnchantHandler extends EnchantHandler
{
	static public final String type = "enchantSlotIncrease";

	public SlotIncreaseEnchantHandler()
	{
		super();
        sType = type;
	}

	@Override
	public boolean buildingFilter( Building b )
	{
		// A power station qualifies only if it is also a cash building.
		return b.state() == Building.STATE_WORKING && b.enchantsEnabled() && (!b.isPowerStation() || b.isCashBuilding());
	}

	@Override
	public void onBuildingSelected( Building b, int duration )
	{
		if (b != null && buildingFilter( b ) && b.slots() != null)
		{

			int par = getSlotsToAddCount();
			if (par == 0)
			{
				int[] slotsToAdd = getSlotsToAdd();
				if (slotsToAdd != null)
					par = slotsToAdd.length;
			}
			if (par > 0)
				b.slots().resizeBy( par, false, true );
		}
	}

	@Override
	public void onRemoveOnWarehouse(String enchantType, Object sender)
	{
		super.onRemoveOnWarehouse(enchantType, sender);
		if (sender instanceof Building)
		{
            Log.w("","Remove To Warehouse " + enchantType + " from " + sType);
			Building bld = (Building)sender;
			int par = ServiceLocator.getEnchantService().getSlotsToAddCount(enchantType, sType);
			if (par == 0)
			{
				int[] slotsToAdd = ServiceLocator.getEnchantService().getSlotsToAdd(enchantType, sType);
				if (slotsToAdd != null)
					par = slotsToAdd.length;
			}
			// The negated count undoes the growth from onBuildingSelected, and the two boolean
			// flags are reversed from that call.
			if (par > 0)
				bld.slots().resizeBy( -par, true, false);
		}
	}


	public int[] getSlotsToAdd()
	{
		if (mCurEnchant != null && mCurEnchant.containsKey( "resourcesName" ))
		{
			String resName = (String)mCurEnchant.get( "resourcesName" );
            return ServiceLocator.getEnchantService().getSlotsToAdd(resName, sType);
        }
		else
			return null;
	}

	public int getSlotsToAddCount()
	{
		if (mCurEnchant != null && mCurEnchant.containsKey( "resourcesName" ))
		{
			String resName = (String)mCurEnchant.get( "resourcesName" );
			return ServiceLocator.getEnchantService().getSlotsToAddCount(resName, sType);
		}
		else
			return 0;
	}

}
