/*
 * NpcFactory that returns a new ContractBuilding for every request, built from the given map and
 * longname.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.building.ContractBuilding;

public class ElementFactoryImpl implements NpcFactory {
    @Override
    public Building createNpc(IslandMap map, String longname) {
        return new ContractBuilding(map, longname);
    }
}
