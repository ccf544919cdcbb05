/*
 * Fills a LogicMap from a dictionary with "buildings", "roads" and "plants_count" entries.
 * addInitialObjects places the buildings first, then, except on a first chapter step, merges every
 * road segment into one RoadPath root that goes to the map's road manager, and finally scatters
 * plants at random. getInitialBuildingsCount reads the same "buildings" list without changing the
 * map.
 */
package com.garsanex.android.island.config;

import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;

import java.util.ArrayList;
import java.util.HashMap;

public class MapInitializer
{
    private LogicMap map;
    HashMap<String, Object> dict;

    public MapInitializer(LogicMap map, HashMap<String, Object> dict) {
        this.map = map;
        this.dict = dict;
    }

    /**
     * Counts raw entries, including any that addInitialObjects would skip as already present; a
     * missing list gives 0.
     */
    public int getInitialBuildingsCount() {
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String,Object>>)dict.get("buildings");
        if (buildings == null)
            return 0;

        return buildings.size();
    }

    public void addInitialObjects(boolean firstChapterStep) {
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String,Object>>)dict.get("buildings");
        if (buildings != null)
        {
            for (HashMap<String, Object> buildingDict: buildings)
            {
                initAndAddBuilding(buildingDict, firstChapterStep);
            }
        }

        // On a first chapter step no roads are built, even if the dictionary lists them.
        if (!firstChapterStep)
        {
            ArrayList<HashMap<String, Object>> roads = (ArrayList<HashMap<String,Object>>)dict.get("roads");
            if (roads != null)
            {
                RoadPath root = new RoadPath();

                for (HashMap<String, Object> road: roads)
                    initAndAddRoadPath(root, road);

                map.getRoadManager().addRoad(root);
            }
        }

        // Unboxing means a missing "plants_count" key throws a NullPointerException after
        // buildings and roads are already added.
        int plantsCount = (Integer)dict.get("plants_count");
        map.randomSetupPlants(plantsCount);
    }

    private void initAndAddBuilding(HashMap<String, Object> buildingDict, boolean firstChapterStep)
    {
        String name = (String)buildingDict.get("name");
        Integer x = (Integer)buildingDict.get("x");
        Integer y = (Integer)buildingDict.get("y");
        String state = (String)buildingDict.get("state");

        // On a first chapter step, a name the map already holds is skipped; otherwise a new
        // building is always added, even for a repeated name.
        if (map.getBuildings().get(name) == null || !firstChapterStep)
        {
            Building building = map.createBuilding(name);
            building.setCoord(x, y);
            map.addObject(building);
            if (state != null)
                building.setState(Building.stateByName(state));
        }
    }

    private static void initAndAddRoadPath(RoadPath root, HashMap<String, Object> path)
    {
        String type = (String)path.get("type");

        // Types other than "vertical" and "horizontal" add nothing, while a missing type throws.
        if (type.equals("vertical"))
        {
            Integer x = (Integer)path.get("x");
            Integer y1 = (Integer)path.get("y1");
            Integer y2 = (Integer)path.get("y2");

            root.addVerticalPath(x, y1, y2);
        }
        else if (type.equals("horizontal"))
        {
            Integer y = (Integer)path.get("y");
            Integer x1 = (Integer)path.get("x1");
            Integer x2 = (Integer)path.get("x2");

            root.addHorizontalPath(y, x1, x2);
        }
    }
}
