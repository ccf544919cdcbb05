/*
 * Rebuilds an island map from parsed save data. Buildings are loaded first, then roads, then the
 * plants count. With loadCatched set, buildings whose name is already registered are skipped and
 * roads are not loaded, which lets it add to a map that already holds content.
 */
package com.garsanex.android.island.loading;

import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;

import java.util.ArrayList;
import java.util.HashMap;

public class IslandLoader
{
	private IslandMap island;

	/**
	 * Expected keys: "buildings", "roads" and "plants_count".
	 */
	HashMap<String, Object> data;

	public IslandLoader(IslandMap island, HashMap<String, Object> parsedData)
	{
		this.island = island;
		data = parsedData;
	}

	public void loadIsland(boolean loadCatched)
	{
		ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) data.get("buildings");
		if(buildings != null)
		{
			for(HashMap<String, Object> buildingData : buildings)
			{
				loadBuilding(buildingData, loadCatched);
			}
		}
		
		if(!loadCatched)
		{
			ArrayList<HashMap<String, Object>> roads = (ArrayList<HashMap<String, Object>>) data.get("roads");
			if(roads != null)
			{
				// All road segments are collected in one selection and added to the tile map in a
				// single call.
				TileSelection selection = new TileSelection();
				for(HashMap<String, Object> roadData : roads)
				{
					loadRoad(selection, roadData);
				}
				
				island.getTileMap().addRoads(selection);
			}
		}
		
		// "plants_count" must be present, since unboxing a missing value throws
		// NullPointerException.
		int plantsCount = (Integer) data.get("plants_count");
		island.setPlantsCount(plantsCount);
	}

	private void loadBuilding(HashMap<String, Object> buildingData, boolean loadCatched)
	{
		String name = (String) buildingData.get("name");
		Integer x = (Integer) buildingData.get("x");
		Integer y = (Integer) buildingData.get("y");
		String state = (String) buildingData.get("state");

		boolean buildingExists = island.getBuildingRegistry().findByName(name) != null;
		// A full load creates every listed building even if one of that name exists. Only the
		// loadCatched mode checks the registry.
		if(!buildingExists || !loadCatched)
		{
			Building building = island.createBuilding(name);
			building.setPosition(x,  y);
			island.addObject((IslandObject) building);
			// A missing state leaves the building at whatever state createBuilding gave it.
			if(state != null)
				building.setState(Building.stateByName(state));
		}
	}

	private static void loadRoad(TileSelection selection, HashMap<String, Object> roadData)
	{
		String type = (String) roadData.get("type");
		// The type must be present. Types other than "vertical" and "horizontal" add nothing.
		if(type.equals("vertical"))
		{
			Integer x = (Integer) roadData.get("x");
			Integer y1 = (Integer) roadData.get("y1");
			Integer y2 = (Integer) roadData.get("y2");
			selection.addVerticalRoad(x, y1, y2);

		}
		else if(type.equals("horizontal"))
		{
			Integer y = (Integer) roadData.get("y");
			Integer x1 = (Integer) roadData.get("x1");
			Integer x2 = (Integer) roadData.get("x2");
			selection.addHorizontalRoad(y, x1, x2);
		}
	}
}
