/*
 * Enchant handler for staff reduction: selecting it asks the game service to recalculate staff,
 * and removing it restores the building's dictionary staff, adjusted by its totems, and passes the
 * difference to the map state.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class StaffReductionEnchantHandler extends EnchantHandler
{
	static public final String type = "enchantStaffReduction";
	
	public StaffReductionEnchantHandler()
	{
		super();
        sType = type;
	}
	
	
	@Override
	public boolean buildingFilter( Building b )
	{
		return b.state() == Building.STATE_WORKING && !BonusHandlerHelper.isBase( b ) && !b.enchantDisable();
	}

    @Override
    public void onBuildingSelected( Building b, int duration )
    {
        ServiceLocator.getGameService().recalcStaff();
    }

	@Override
	public void onRemoveOnWarehouse(String enchantType, Object sender)
	{
		Building bld = (Building)sender;
		int staffBase = bld.staffFromDict();
		int staffCurrent = bld.staff();
		float bHavan = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(bld, "totem_staff_reduction", "add");
		float bLund = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(bld, "totem_staff_reduction", "mult");
		// The mult totem scales the base and the result is truncated before the add totem is
		// added. Base 10, mult 0.2 and add 1 give 8 + 1 = 9, so with current staff 6 the map state
		// gets +3.
		staffBase = (int)((int)(staffBase * (1 - bLund)) + bHavan);
		ServiceLocator.getMapState().applyUsedStaff(staffBase - staffCurrent);
	}
}
