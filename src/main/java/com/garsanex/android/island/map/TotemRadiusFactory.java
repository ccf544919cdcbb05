/*
 * Factory that builds a TotemRadiusBuilding for the given map and type.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.buildings.TotemRadiusBuilding;

public class TotemRadiusFactory implements BuildingFactory {

    @Override
    public Building createBuilding(LogicMap map, String type)
    {
        return new TotemRadiusBuilding( map, type );
    }
}
