/*
 * Tracks placed totems and answers which buildings lie in their ring-shaped areas and how much of
 * a given effect those rings add. The constructor creates an AreaManager and listens to five
 * notifications about building, upgrading, placing and cancelling; these trigger checkParam, which
 * asks the game service to recalculate energy or staff, and clear the ring visuals. Live buildings
 * are tested on the map grid by getBuildingInRadius and dictionary descriptions by
 * buildingInRadius, both with the same band rule between an inner and outer radius. addTotem and
 * removeTotem maintain mTotems, which getTotemValueForBuilding sums over and AreaManager reads
 * through totems().
 */
package com.garsanex.android.island.map.Totems;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.buildings.TotemRadiusBuilding;
import com.garsanex.android.island.map.AreaInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.EffectInfo;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class TotemSystem {

    /**
     * Effect param that triggers a staff recalculation; electricity is matched by the literal
     * "totem_electricity" instead.
     */
    public final static String TOTEM_STAFF_REDUCTION = "totem_staff_reduction";
    CCNode mapNode = ServiceLocator.getGraphicsService().getNode("map");

    private ArrayList<Building> mTotems = new ArrayList<>();
    private LogicMap mMap;

    AreaManager mAreaManager;

    /**
     * Keeps the registered observers reachable, one slot per notification set up below.
     */
    NotificationObserver [] mObservers = new NotificationObserver[5];

    public TotemSystem(LogicMap map) {
        mAreaManager = new AreaManager();
        mMap = map;

        // After a totem is built its effects are recalculated and its preview rings and tints
        // removed; sprites tagged CIRCLE_TAG are cleared whatever was built.
        mObservers[0] = new NotificationObserver ("NotifyBuildingBuilt") {
            @Override
            public void onMessage(Object payload, Object param) {
                if(param instanceof Building)
                {
                    Building building = (Building)param;
                    if (building instanceof TotemRadiusBuilding) {
                        checkParam(building);
                        mAreaManager.hideAll();
                        mAreaManager.hideHighlight();
                    }
                }
                mapNode.removeAllChildrenByTag(AreaManager.CIRCLE_TAG, true);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObservers[0]);
        // Any upgraded building goes to checkParam, which ignores non-totems and reads the areas
        // of the new level.
        mObservers[1] = new NotificationObserver ("NotifyBuildingUpgrade") {
            @Override
            public void onMessage(Object payload, Object param) {
                if(param instanceof Building)
                {
                    Building building = (Building)param;
                    checkParam(building);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObservers[1]);

        // A cancelled placement of a totem drops its preview rings and tints; CIRCLE_TAG sprites
        // are cleared in every case.
        mObservers[2] = new NotificationObserver("ActionPlaceCancel") {
            @Override
            public void onMessage(Object payload, Object param) {
                if (param instanceof TotemRadiusBuilding) {
                    mAreaManager.hideAll();
                    mAreaManager.hideHighlight();

                }
                mapNode.removeAllChildrenByTag(AreaManager.CIRCLE_TAG, true);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObservers[2]);

        // A confirmed placement clears the preview first, then recalculates for the placed totem's
        // areas.
        mObservers[3] = new NotificationObserver("ActionPlaceOk") {
            @Override
            public void onMessage(Object payload, Object param) {
                if (param instanceof TotemRadiusBuilding) {
                    TotemRadiusBuilding totemB = (TotemRadiusBuilding) param;
                    mAreaManager.hideAll();
                    mAreaManager.hideHighlight();
                    checkParam(totemB);
                }
                mapNode.removeAllChildrenByTag(AreaManager.CIRCLE_TAG, true);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObservers[3]);

        // The cancel payload is either the totem itself or a map whose "building" entry holds it;
        // both lead to the same cleanup.
        mObservers[4] = new NotificationObserver ("NotifyCancelBuilding") {
            @Override
            public void onMessage(Object payload, Object param) {
                if(param instanceof TotemRadiusBuilding)
                {
                    mAreaManager.hideAll();
                    mAreaManager.hideHighlight();
                }
                else if(param instanceof HashMap)
                {
                    HashMap<String, Object> mapPayload = (HashMap<String, Object>)param;
                    if(mapPayload.containsKey("building"))
                    {
                        Building b = (Building)mapPayload.get("building");
                        if(b.isTotem())
                        {
                            mAreaManager.hideAll();
                            mAreaManager.hideHighlight();
                        }
                    }
                }
                mapNode.removeAllChildrenByTag(AreaManager.CIRCLE_TAG, true);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObservers[4]);
    }

    /**
     * Distance between the centres of a totem and a building given as dictionaries with "name",
     * "x" and "y"; each centre is its position plus half the size from the object info. E.g. a
     * building at (3,4) of size 2 has centre (4,5), a totem at (0,0) of size 4 has (2,2), giving
     * sqrt(1+1... ) no: sqrt(4+9) ≈ 3.61.
     */
    public static float distanceBetweenTotemAndBuilding(HashMap<String, Object> totemInfo, HashMap<String, Object> buildingInfo) {
        String totem = (String)totemInfo.get("name");
        String name = (String)buildingInfo.get("name");
        int bsize = AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(name).get("size"));
        int tsize = AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(totem).get("size"));
        CGPoint center1 = CGPoint.zero();
        center1.x = AndroidHelpers.getFloatValue(buildingInfo.get("x")) + bsize * 0.5f;
        center1.y = AndroidHelpers.getFloatValue(buildingInfo.get("y")) +  bsize * 0.5f;
        CGPoint center2 = CGPoint.zero();
        center2.x = AndroidHelpers.getIntValue(totemInfo.get("x")) + tsize * 0.5f;
        center2.y = AndroidHelpers.getIntValue(totemInfo.get("y")) +  tsize * 0.5f;
        float distance = distance(center1, center2);
        return distance;
    }

    /**
     * Same distance for live buildings, computed from their dictionary form.
     */
    public static float distanceBetweenTotemAndBuilding(Building totem, Building building) {
        return distanceBetweenTotemAndBuilding(totem.dictionary(), building.dictionary());
    }

    private static float distance(CGPoint a, CGPoint b) {
        return (float)Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Collects the distinct effect params over all areas of the given level, so each recalculation
     * below runs at most once even when several rings share a param. Names without a "totem" entry
     * do nothing, and params other than the two handled are ignored.
     */
    public void checkParam(String totem, int upgradeLevel) {
        if (isTotem(totem)) {
            ArrayList<HashMap<String, Object>> circleInfo = getCirclesInfo(totem, upgradeLevel);
            ArrayList<String> params = new ArrayList<>();
            for (HashMap<String, Object> circle : circleInfo) {
                ArrayList<HashMap<String, Object>> effects = (ArrayList<HashMap<String, Object>>) circle.get("effects");
                for (HashMap<String, Object> effect : effects) {
                    String param = (String)effect.get("param");
                    if (!params.contains(param)) {
                        params.add(param);
                    }
                }
            }
            for (String param : params) {
                if (param.equals("totem_electricity")) {
                    ServiceLocator.getGameService().recalcEnergy();
                }
                if (param.equals(TOTEM_STAFF_REDUCTION)) {
                    ServiceLocator.getGameService().recalcStaff();
                }
            }
        }
    }

    /**
     * Same as the name-based overload but reads the building's AreaInfo list for its current
     * upgrade level; the cast requires a building whose isTotem is true to be a
     * TotemRadiusBuilding.
     */
    public void checkParam(Building totem) {
        if (totem.isTotem()) {
            ArrayList<AreaInfo> circleInfo = ((TotemRadiusBuilding)totem).getAreaInfo(totem.upgradeLevel());
            ArrayList<String> params = new ArrayList<>();
            for (AreaInfo circle : circleInfo) {
                for (EffectInfo effect : circle.mEffect) {
                    String param = effect.mParam;
                    if (!params.contains(param)) {
                        params.add(param);
                    }
                }
            }
            for (String param : params) {
                if (param.equals("totem_electricity")) {
                    ServiceLocator.getGameService().recalcEnergy();
                }
                if (param.equals(TOTEM_STAFF_REDUCTION)) {
                    ServiceLocator.getGameService().recalcStaff();
                }
            }
        }
    }

    /**
     * No duplicate check: adding the same totem twice makes getTotemValueForBuilding count it
     * twice.
     */
    public void addTotem(TotemRadiusBuilding totem) {
        mTotems.add(totem);
    }

    /**
     * The totem leaves mTotems before energy and staff are recalculated, so a recalculation that
     * sums through getTotemValueForBuilding no longer includes it.
     */
    public void removeTotem(TotemRadiusBuilding totem) {
        mTotems.remove(totem);
        ArrayList<AreaInfo> circleInfo = totem.getAreaInfo(totem.upgradeLevel());
        ArrayList<String> params = new ArrayList<>();
        for (AreaInfo circle : circleInfo) {
            ArrayList<EffectInfo> effects = circle.mEffect;
            for (EffectInfo effect : effects) {
                String param = effect.mParam;
                if (!params.contains(param)) {
                    params.add(param);
                }
            }
        }
        for (String param : params) {
            if (param.equals("totem_electricity")) {
                ServiceLocator.getGameService().recalcEnergy();
            }
            if (param.equals("totem_staff_reduction")) {
                ServiceLocator.getGameService().recalcStaff();
            }
        }
    }

    /**
     * Dictionary counterpart of getTotemValueForBuilding: sums the value of each effect matching
     * both sourceParam and sourceType over every ring band of every zone the building lies in.
     * Buildings whose type has a "totem" entry get 0.
     */
    public float getTotemValueForBuildingOtherPart(HashMap<String, Object> building, ArrayList<HashMap<String, Object>> zones,
                                          String sourceParam, String sourceType) {
        String name = (String)building.get("name");
        float value = 0;
        if (!ServiceLocator.getMapObjectInfo().info(name).containsKey("totem")) {
            for (HashMap<String, Object> zone : zones) {
                int zoneState = AndroidHelpers.getIntValue(zone.get("state"));
                // Only zones whose state is 3 contribute.
                if (zoneState != 3) continue;
                String totem = (String)zone.get("name");
                int upgradelevel = AndroidHelpers.getIntValue(zone.get("upgradelevel"));
                ArrayList<HashMap<String, Object>> circles = getCirclesInfo(totem, upgradelevel);
                // r1 becomes the previous area's radius, so areas act as consecutive bands; e.g.
                // radii 2 and 5 give bands 0–2 and 2–5, and a building in 2–5 with an effect of
                // 0.1 plus another zone's 0.2 sums to 0.3.
                int r1 = 0;
                for (int i = 0; i < circles.size(); i++) {
                    HashMap<String, Object> circle = circles.get(i);
                    int r2 = AndroidHelpers.getIntValue(circle.get("radius"));
                    if (i != 0) {
                        HashMap<String, Object> previous = circles.get(i - 1);
                        r1 = AndroidHelpers.getIntValue(previous.get("radius"));
                    }
                    // buildingInRadius tests the band between r1 and r2, as getBuildingInRadius
                    // does for live buildings.
                    boolean inRadius = buildingInRadius(building, totem, zone, r1, r2);
                    if (inRadius) {
                        ArrayList<HashMap<String, Object>> effects = (ArrayList<HashMap<String, Object>>) circle.get("effects");
                        for (HashMap<String, Object> effect : effects) {
                            String param = (String)effect.get("param");
                            String type = (String)effect.get("type");
                            float v = AndroidHelpers.getFloatValue(effect.get("value"));
                            if (param.equals(sourceParam) && type.equals(sourceType)) {
                                value += v;
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Live counterpart over mTotems: only totems in state 3 count, and a building that is itself a
     * totem always gets 0.
     */
    public float getTotemValueForBuilding(Building building, String param, String type) {
        float value = 0;
        if (!building.isTotem()) {
            for (Building zone : mTotems) {
                int zoneState = zone.state();
                if (zoneState != 3) continue;
                ArrayList<AreaInfo> circles = ((TotemRadiusBuilding) zone).getAreaInfo(zone.upgradeLevel());
                // Bands are formed as in the dictionary version, only walked from the last area
                // down; the order does not change the sum.
                for (int i = circles.size() - 1; i >= 0; i--) {
                    AreaInfo circle = circles.get(i);
                    int r1 = 0;
                    if (i != 0) {
                        AreaInfo previous = circles.get(i - 1);
                        r1 = previous.mRadius;
                    }
                    ArrayList<Building> buildings = getBuildingInRadius(r1, circle.mRadius, zone);
                    if (buildings.contains(building)) {
                        ArrayList<EffectInfo> effects = circle.mEffect;
                        for (EffectInfo eff : effects) {
                            String sParam = eff.mParam;
                            String sType = eff.mType;
                            float sValue = eff.mValue;
                            if (sParam.equals(param) && sType.equals(type)) {
                                value += sValue;
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Tints the building's sprite with the colour's RGB; the alpha component is dropped.
     */
    public void showHighlight(Building b, ccColor4B color) {
        b.spr.setColor(ccColor3B.ccc3(color.r, color.g, color.b));
    }

    /**
     * White is the neutral tint, so the sprite shows its own colours again.
     */
    public void hideHighlight(Building b) {
        b.spr.setColor(ccColor3B.ccc3(255, 255, 255));
    }

    public int getSize(String name) {
        int size = AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(name).get("size"));
        return size;
    }

    /**
     * Returns true when a cell of the building's footprint has its centre within r2 of the
     * totem's centre and no cell has it within r1, as getBuildingInRadius does.
     */
    public boolean buildingInRadius(HashMap<String, Object> buildingInfo, String totem,
                         HashMap<String, Object> totemInfo,
                         int r1, int r2) {
        String name1 = (String)buildingInfo.get("name");
        int x1 = AndroidHelpers.getIntValue(totemInfo.get("x"));
        int y1 = AndroidHelpers.getIntValue(totemInfo.get("y"));
        int tsize = getSize(totem);
        int x2 = AndroidHelpers.getIntValue(buildingInfo.get("x"));
        int y2 = AndroidHelpers.getIntValue(buildingInfo.get("y"));
        int bsize = AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(name1).get("size"));
        // The totem's centre is its grid position plus half its size; building cells are tested at
        // their own centres, x + 0.5 and y + 0.5.
        CGPoint center = CGPoint.make(x1 + tsize * 0.5f, y1 + tsize * 0.5f);
        // Only the square of cells enclosing the outer circle is scanned. E.g. a size-2 totem at
        // (0,0) has centre (1,1); with r2 3 cells -2..3 are scanned, and a size-1 building at
        // (3,1) has its cell centre at squared distance 6.5, within 9 and beyond r1 2's 4, so the
        // result is true.
        int x1Start = (int)Math.floor(center.x - r2);
        int x1End = (int)Math.ceil(center.x + r2);
        int y1Start = (int)Math.floor(center.y - r2);
        int y1End = (int)Math.ceil(center.y + r2);

        boolean inRadius = false;
        for (int x = x1Start; x < x1End; x++) {
            for (int y = y1Start; y < y1End; y++) {
                if (x >= x2 && x < x2 + bsize &&
                        y >= y2 && y < y2 + bsize) {
                    float distance = CGPoint.ccpLengthSQ(CGPoint.ccpSub(CGPoint.ccp(x + 0.5f, y + 0.5f), center));
                    // Squared distances are compared against squared radii, so no root is taken;
                    // an r1 of 0 rejects only a cell whose centre sits exactly on the totem's
                    // centre.
                    if (distance <= r1 * r1)
                        return false;
                    if (distance <= r2 * r2)
                        inRadius = true;
                }
            }
        }
        return inRadius;
    }

    /**
     * Returns each building once that has a cell centre within radius2 of the totem's centre,
     * minus those with a cell centre within radius1.
     */
    public ArrayList<Building> getBuildingInRadius( int radius1, int radius2, Building totem) {
        ArrayList<Building> result = new ArrayList<>();
        ArrayList<Building> forFilter = new ArrayList<>();
        int x1Start = (int)Math.floor(totem.coord().x + totem.size() * 0.5f - radius2);
        int x1End = (int)Math.ceil(totem.coord().x + totem.size() * 0.5f + radius2);
        int y1Start = (int)Math.floor(totem.coord().y + totem.size() * 0.5f - radius2);
        int y1End = (int)Math.ceil(totem.coord().y + totem.size() * 0.5f + radius2);
        CGPoint center = CGPoint.make(totem.coord().x + totem.size() * 0.5f, totem.coord().y + totem.size() * 0.5f);
        // Every cell of the bounding square is looked up on the live map; a building spanning
        // several cells is recorded only once in each list.
        for (int x = x1Start; x < x1End; x++) {
            for (int y = y1Start; y < y1End; y++) {
                float distance = CGPoint.ccpLengthSQ(CGPoint.ccpSub(CGPoint.ccp(x + 0.5f, y + 0.5f), center));
                LogicMap map = ServiceLocator.getMap();
                MapObject object = map.objectAt(x, y);
                if (object instanceof Building) {
                    Building building = (Building)object;
                    // With radius1 0 only a cell centre exactly on the totem centre is filtered,
                    // which happens for odd sizes: size 3 at (0,0) has centre (1.5,1.5), the
                    // centre of cell (1,1), so the object on that cell is dropped.
                    if (distance <= radius1 * radius1 && !forFilter.contains(building)) {
                        forFilter.add(building);
                    }
                    if (distance <= radius2 * radius2 && !result.contains(building)) {
                        result.add(building);
                    }
                }
            }
        }
        // Inner-circle buildings are removed only after the scan, because a building may enter
        // result through an outer cell before its inner cell is visited.
        for (Building b : forFilter) {
            result.remove(b);
        }
        return result;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public ArrayList<Building> totems() {
        return mTotems;
    }

    /**
     * Picks the areas whose "upgrade_level" is one more than levelTotem, e.g. level 0 selects
     * entries with upgrade_level 1, keeping the order of the data; names without a "totem" entry
     * give an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getCirclesInfo(String totemName, int levelTotem) {
        ArrayList<HashMap<String, Object>> info = new ArrayList<>();
        HashMap<String, Object> mapObject = ServiceLocator.getMapObjectInfo().info(totemName);
        if (mapObject.containsKey("totem")) {
            HashMap<String, Object> totem = (HashMap<String, Object>)mapObject.get("totem");
            ArrayList<HashMap<String, Object>> totemInfo = (ArrayList<HashMap<String, Object>>) totem.get("areas");
            info = new ArrayList<>();
            for (HashMap<String, Object> map : totemInfo) {
                int levelUpgrade = AndroidHelpers.getIntValue(map.get("upgrade_level"));
                if (levelUpgrade - 1 == levelTotem) {
                    info.add(map);
                }
            }
        }
        return info;
    }

    public boolean isTotem(String name) {
        return ServiceLocator.getMapObjectInfo().info(name).containsKey("totem");
    }

    public AreaManager areaManager() {
        return mAreaManager;
    }
}
