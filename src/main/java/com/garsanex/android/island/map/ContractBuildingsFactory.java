/*
 * Building factory that turns each requested key into a new ContractBuilding bound to the given
 * map, with no caching or counting.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.buildings.ContractBuilding;

public class ContractBuildingsFactory implements BuildingFactory {

	@Override
	public Building createBuilding(LogicMap map, String key) {
		return new ContractBuilding(map,key);
	}
}
