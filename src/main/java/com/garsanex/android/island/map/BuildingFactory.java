/*
 * Builds a Building for the given LogicMap from an info string.
 */
package com.garsanex.android.island.map;

public interface BuildingFactory {
	public Building createBuilding(LogicMap map, String info);
}
