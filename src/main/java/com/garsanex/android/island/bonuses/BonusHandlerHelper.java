/*
 * Treats a building as a base only when it is a ComicsBuilding at stage 0; any other building,
 * including null, gives false.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.island.buildings.ComicsBuilding;
import com.garsanex.android.island.map.Building;

public class BonusHandlerHelper
{
	public static boolean isBase(Building building)
	{
		if (building instanceof ComicsBuilding && ((ComicsBuilding)building).getStage() == 0)
			return true;
		return false;
	}
}
