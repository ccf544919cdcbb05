/*
 * Builds a totem whose data lists areas of effect, each with a colour, a radius and a list of
 * parameter modifiers, grouped by the building level that unlocks them. The constructor parses the
 * "areas" list from the totem data into one list of groups per upgrade level, and getArea and
 * getMaxLevel2 index that list by level. The remaining overrides move the building between the
 * tile layer and its cell layer when drawing is paused, restored or started.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IsoUtils;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.QuestGroup;
import com.garsanex.android.island.building2.RegionInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class TotemAreas extends Building
{
	public ArrayList<ArrayList<QuestGroup>> areas = new ArrayList<ArrayList<QuestGroup>>();

    public TotemAreas(IslandMap map,  String type)
    {
        super(map, type);

        areas = parseAreas((ArrayList<Object>)getTotemData().get("areas"));
    }

    /**
     * Returns one list per upgrade level, where index i holds the groups for level i+1 in input
     * order. For example, levels 1, 3, 1 give maxLevel 3 and the result [[a0, a2], null, [a1]].
     * Empty input gives an empty list, and any level below 1 indexes out of bounds.
     */
    public static ArrayList<ArrayList<QuestGroup>> parseAreas(ArrayList<Object> areasData)
    {
		class AreaEntry {
			public int index;
			public int areaNum;
			public int upgradeLevel;
		}

		ArrayList<AreaEntry> areasTmp = new ArrayList<AreaEntry>();
		ArrayList<QuestGroup> groups = new ArrayList<QuestGroup>();

        int maxLevel = 0;
        int counter = 0;

        Iterator<Object> iter = areasData.iterator();

		while (iter.hasNext()) {
			HashMap<String, Object> areaData = (HashMap<String, Object>) iter.next();

			QuestGroup group = new QuestGroup();
			group.color = (String) areaData.get("color");
			group.colorText = (String) areaData.get("color_text");
			group.radius = CommonUtils.toInt(areaData.get("radius"));

			ArrayList<Object> effectsData = (ArrayList<Object>) areaData.get("effects");
			Iterator<Object> iterEff = effectsData.iterator();

			ArrayList<RegionInfo> regionInfoList = new ArrayList<RegionInfo>();

			while (iterEff.hasNext()) {
				HashMap<String, Object> effData = (HashMap<String, Object>) iterEff.next();

				RegionInfo info = new RegionInfo();
				info.param = (String) effData.get("param");
				info.value = CommonUtils.toFloat(effData.get("value"));

				if ((effData.containsKey("type"))) {
					info.type = (String) effData.get("type");
				} else {
					// Effects with no "type" key default to "mult".
					info.type = "mult";
				}

				regionInfoList.add(info);
			}
			group.effects = regionInfoList;
			groups.add(group);

			// Stores the area's position in groups, so the grouping pass can look up the matching
			// QuestGroup after sorting by level.
			AreaEntry area = new AreaEntry();
			area.index = counter;
			area.areaNum = CommonUtils.toInt(areaData.get("area_num"));
			area.upgradeLevel = CommonUtils.toInt(areaData.get("upgrade_level"));

			maxLevel = Math.max(maxLevel, area.upgradeLevel);

			areasTmp.add(area);

			counter++;
		}

        Comparator<AreaEntry> areasComparator = new Comparator<AreaEntry>()
        {
            @Override
            public int compare(AreaEntry lhs, AreaEntry rhs)
            {
                return lhs.areaNum < rhs.areaNum ? 1 : -1;
            }
        };

		// One slot per level from 1 to maxLevel; a level with no areas keeps a null slot, and that
		// null is copied into the result.
		Object levelRequests[] = new Object[maxLevel];
        Iterator<AreaEntry> iterA = areasTmp.iterator();

        ArrayList<ArrayList<QuestGroup>> gozAreas = new ArrayList<ArrayList<QuestGroup>>();

		// group the areas by their upgrade level
		while (iterA.hasNext())
		{
			AreaEntry area = iterA.next();
			ArrayList<QuestGroup> oneLevelAreas;

			if(levelRequests[area.upgradeLevel-1] == null)
				oneLevelAreas = new ArrayList<QuestGroup>();
			else
				oneLevelAreas = (ArrayList<QuestGroup>) levelRequests[area.upgradeLevel-1];

			oneLevelAreas.add(groups.get(area.index));
			levelRequests[area.upgradeLevel-1] = oneLevelAreas;
		}

		counter = 0;
		while( counter < levelRequests.length) {
			ArrayList<QuestGroup> gz = (ArrayList<QuestGroup>) levelRequests[counter];

			gozAreas.add(gz);

			counter++;
		}


        return gozAreas;
    }

    public HashMap<String, Object> getTotemData()
    {
        if (!isTotem())
        {
            return null;
        }

        return (HashMap<String, Object>) data.get("totem");
    }

    public ArrayList<QuestGroup> getArea(int level)
    {
        // Indexes directly, so level 0 returns the groups for upgrade level 1.
        return areas.get(level);
    }

    public org.cocos2d.m.d getIsoCenter(){
        org.cocos2d.m.d center = org.cocos2d.m.d.b();
        // The footprint centre is position plus half the size on both axes; for example, position
        // (10, 4) with size 3 gives (11.5, 5.5) before the isometric conversion.
        IsoUtils.toIsoWithOffset(org.cocos2d.m.d.a(getPosition().a + getSize()/2.0f, getPosition().b + getSize()/2.0f ), center);

        return center;
    }

    public org.cocos2d.m.d getCenter(){
        return org.cocos2d.m.d.a(getPosition().a + getSize()/2.0f, getPosition().b + getSize()/2.0f );
    }


    public int getMaxLevel2()
    {
        ArrayList<QuestGroup> areaLayers = areas.get(getBuildingLevel());
        // Returns the radius of the last group listed for the current building level, which is the
        // last one in input order rather than the largest, or 999 when that level has no groups.
        return areaLayers.size() > 0 ? areaLayers.get(areaLayers.size() - 1).radius : 999;
        
    }
    
    @Override
    public void fillRegion(int index)
    {
        super.fillRegion(index);

        // After the base class fills the region, the building is taken out of the cell layer.
        ServiceLocator.getMapController().getTileLayer().getCellLayer().remove(this);
    }


    /**
     * Resolved once, when the object is built, and reused by restoreEnergyState and onStart.
     */
    org.cocos2d.h.f mapLayer = ServiceLocator.getResourceLoader().getLayer("map");

	@Override
	public void saveEnergyState() {

        ServiceLocator.getMapController().getTileLayer().getCellLayer().add(this);
		
	}

	@Override
	public void restoreEnergyState() {


        // Returns the building to the tile layer, removes the children tagged 264 from the map
        // layer, then refreshes and flushes the cell layer; onStart repeats these same steps.
        ServiceLocator.getMapController().getTileLayer().add((Building) this);

        mapLayer.removeAllChildrenByTag(264, true);
        ServiceLocator.getMapController().getTileLayer().getCellLayer().refresh();
        ServiceLocator.getMapController().getTileLayer().getCellLayer().flush();
		
	}
	
	@Override
	public void onStart() {
        ServiceLocator.getMapController().getTileLayer().add((Building) this);

        mapLayer.removeAllChildrenByTag(264, true);
        ServiceLocator.getMapController().getTileLayer().getCellLayer().refresh();
        ServiceLocator.getMapController().getTileLayer().getCellLayer().flush();
	}
}
