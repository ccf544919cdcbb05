/*
 * A map building with radius areas, read from the "totem" entry of its info and grouped by upgrade
 * level, which passes itself to the map's totem system as it is drawn, moved or returned to the
 * game. The constructor reads that entry with getTotemInfo and turns its "areas" list into
 * per-level lists with buildAreaInfo. maxRadius picks the list at upgradeLevel() and takes the
 * radius of its last area. Relocation start shows the area, while relocation end and return to the
 * game re-check the totem parameters, remove map children tagged 264, and hide the areas and the
 * highlight.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.IsoProjector;
import com.garsanex.android.island.map.AreaInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.EffectInfo;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class TotemRadiusBuilding extends Building {
    /**
     * The map graphics node is looked up once, when the building is created.
     */
    CCNode mapNode = ServiceLocator.getGraphicsService().getNode("map");


    /**
     * One list of areas per upgrade level, in the layout produced by buildAreaInfo.
     */
    public  ArrayList<ArrayList<AreaInfo>> mAreasInfo;

    public TotemRadiusBuilding(LogicMap map, String createInfo) {
        super(map, createInfo);
        mAreasInfo = new ArrayList<ArrayList<AreaInfo>>();
        HashMap<String, Object> totem = getTotemInfo();
        ArrayList<Object> areas_list = (ArrayList) totem.get("areas");
        mAreasInfo = buildAreaInfo(areas_list);
    }

    /**
     * Parses each area map into an AreaInfo and groups the areas by "upgrade_level", so entry 0
     * holds the level-1 areas. For example, levels 1, 2, 1 give maxLevel 2, entry 0 holds areas 0
     * and 2 in input order, and entry 1 holds area 1. A level with no areas leaves a null entry,
     * and levels must be at least 1 because the array is indexed by level - 1.
     */
    public static ArrayList<ArrayList<AreaInfo>> buildAreaInfo(ArrayList<Object> areas_list) {
        // Keeps each area's input position next to its level, so the parsed AreaInfo can be found
        // again during grouping.
        class IndexData {
            int mIndex;
            int mAreaNum;
            int mUpgradeLevel;
        };

        ArrayList<IndexData> indeces = new ArrayList<IndexData>();

        ArrayList<AreaInfo> temp_areasInfo = new ArrayList<AreaInfo>();

        int maxLevel = 0;

        int count = 0;
        for (Object areas_temp_obj : areas_list) {
            HashMap<String, Object> area_temp = (HashMap<String, Object>) areas_temp_obj;
            AreaInfo area_info = new AreaInfo();
            area_info.mColor = (String) area_temp.get("color");
            area_info.mColorText = (String) area_temp.get("color_text");
            area_info.mRadius = AndroidHelpers.getIntValue(area_temp.get("radius"));
            ArrayList<Object> effects_list = (ArrayList) area_temp.get("effects");
            ArrayList<EffectInfo> effect_info_list = new ArrayList<EffectInfo>();
            for (Object effects_temp_obj : effects_list) {
                HashMap<String, Object> effect_info_map = (HashMap<String, Object>) effects_temp_obj;
                EffectInfo effect_temp = new EffectInfo();
                effect_temp.mParam = (String) effect_info_map.get("param");
                effect_temp.mValue = AndroidHelpers.getFloatValue(effect_info_map.get("value"));
                // An effect without a "type" entry defaults to "mult".
                if (effect_info_map.containsKey("type")) {
                    effect_temp.mType = (String) effect_info_map.get("type");
                } else {
                    effect_temp.mType = "mult";
                }

                effect_info_list.add(effect_temp);
            }
            area_info.mEffect = effect_info_list;
            temp_areasInfo.add(area_info);

            IndexData indexData = new IndexData();
            indexData.mIndex = count;
            indexData.mAreaNum = AndroidHelpers.getIntValue(area_temp.get("area_num"));
            indexData.mUpgradeLevel = AndroidHelpers.getIntValue(area_temp.get("upgrade_level"));
            // The highest level seen sets the number of per-level lists.
            maxLevel = Math.max(maxLevel, indexData.mUpgradeLevel);

            indeces.add(indexData);
            count++;
        }

        Comparator<IndexData> comparator = new Comparator<IndexData>() {
            public int compare(IndexData one, IndexData two) {
                if (one.mAreaNum < two.mAreaNum) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };

        ArrayList<ArrayList<AreaInfo>> res = null;
        ArrayList<AreaInfo>[] arrayLists = new ArrayList[maxLevel];

        res = new ArrayList<ArrayList<AreaInfo>>();
        for (IndexData indexData : indeces) {
            ArrayList<AreaInfo> toAdd;
            // The list for a level is created on first use and then appended to, which keeps the
            // input order within a level.
            if (arrayLists[indexData.mUpgradeLevel - 1] == null){
                toAdd = new ArrayList<AreaInfo>();
            }
            else{
                toAdd = arrayLists[indexData.mUpgradeLevel - 1];
            }
            toAdd.add(temp_areasInfo.get(indexData.mIndex));
            arrayLists[indexData.mUpgradeLevel - 1] = toAdd;
        }
        for(int i = 0; i < maxLevel; i++){
            res.add(arrayLists[i]);
        }

        return res;
    }

    public HashMap<String, Object> getTotemInfo() {
        if (!isTotem()) {
            return null;
        }
        // Returns null when the building is not a totem.
        HashMap<String, Object> info = _info;
        return (HashMap<String, Object>) info.get("totem");
    }

    public ArrayList<AreaInfo> getAreaInfo(int index) {
        return mAreasInfo.get(index);
    }

    public CGPoint center() {
        CGPoint res = CGPoint.zero();
        // Centre of the footprint in tile coordinates; for example, coord (10, 4) with size 3
        // gives (11.5, 5.5), which is then projected to view space.
        CGPoint coord = CGPoint.make(coord().x + size() / 2f, coord().y + size() / 2f);
        IsoProjector.worldToView(coord, res);
        return res;
    }

    public CGPoint simpleCenter() {
        CGPoint coord = CGPoint.make(coord().x + size() / 2f, coord().y + size() / 2f);
        return coord;
    }

    /**
     * Takes the radius of the last area in the list at upgradeLevel(), and returns 999 when that
     * list is empty.
     */
    public int maxRadius() {
        ArrayList<AreaInfo> areas = mAreasInfo.get(upgradeLevel());
        if (areas.size()>0){
            return areas.get(areas.size()-1).mRadius;
        } else {
            return 999;
        }
    }

    @Override
    public void showCells(int state) {
        super.showCells(state);
        // Keeps the area drawing aligned with the cells whenever they are shown.
        ServiceLocator.getMap().getTotemSystem().areaManager().updateAreaPosition(this);
    }

    @Override
    public void onRelocateBegan() {
        ServiceLocator.getMap().getTotemSystem().areaManager().showArea(this);
    }

    @Override
    public void onRelocateEnded() {
        ServiceLocator.getMap().getTotemSystem().checkParam(this);

        // Removes children tagged 264 from the map node before the area overlays are hidden.
        mapNode.removeAllChildrenByTag(264, true);

        ServiceLocator.getMap().getTotemSystem().areaManager().hideAll();
        ServiceLocator.getMap().getTotemSystem().areaManager().hideHighlight();
    }

    @Override
    public void onBuildingReturnToGame() {
        ServiceLocator.getMap().getTotemSystem().checkParam(this);

        // Runs the same cleanup as the end of a relocation when the building returns to the game.
        mapNode.removeAllChildrenByTag(264, true);
        ServiceLocator.getMap().getTotemSystem().areaManager().hideAll();
        ServiceLocator.getMap().getTotemSystem().areaManager().hideHighlight();
    }
}
