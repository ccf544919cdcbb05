/*
 * Keeps the logical side of one island map: a width-by-height grid recording which map object
 * covers each cell, separate collections of land objects and buildings, per-region building
 * counters, roads, marked objects and the people walking the map. Objects enter and leave through
 * addObject and removeObject, which keep the grid, the collections and the counters in step, while
 * the placement checks read that grid together with MapRegions and the RoadManager. A saved map
 * comes in through loadFromDictionary, which begins with resetAll, and goes out through
 * dictionary(); state and staff data belong to the first map in mSharedMapIndexes and other maps
 * read and write them there. updatePerSecond and update advance buildings, secondary objects and
 * people on each call, and the graphics map receives bonus popups, clickable drops and the
 * tutorial arrow. Marked objects are demolished in one charged batch through
 * removeAllMarkedObjects.
 */
package com.garsanex.android.island.map;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.BonusNode;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.ColorCell;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.IsoProjector;
import com.garsanex.android.island.LabelAndIconNode;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.Map;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.PathFinder;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadCell;
import com.garsanex.android.island.RoadManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.Tourist;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.ZoneBorderLayer;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.ContractBuilding;
import com.garsanex.android.island.buildings.PearlCaravan;
import com.garsanex.android.island.buildings.TotemRadiusBuilding;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.map.Totems.TotemSystem;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.state.MapState;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.WindowsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.ease.CCEaseExponentialIn;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCBezierTo;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class LogicMap implements MapService, ClickableObject {
    /**
     * Paired neighbour offsets: index i names the cell (x + x[i], y + y[i]), so the four entries
     * step one cell down and up in x, then down and up in y; isRoadNear walks them in that order.
     */
    private static int[] x = {-1, 1, 0, 0};
    private static int[] y = {0, 0, -1, 1};

    /**
     * Four fixed cells filled by constractIllegalPoint in the constructor and handed out by
     * getIllegalPoint; canPlaceBuilding compares a building's origin against the same four
     * coordinates written out directly, not against this list.
     */
    public ArrayList<CellCoord> illegalPoint = new ArrayList<CellCoord>();

    private long mTime = 0;

    /**
     * Seconds built up toward the next autosave in updatePerSecond; being static, the count is
     * shared by every LogicMap instance rather than kept per map.
     */
    private static float lastAutoSave = 0.0f;

    private Building _admin;

    /**
     * Objects that get per-second and per-frame updates from this map; release resets each of them
     * and empties the list.
     */
    private ArrayList<MapSecondaryObject> secondaries = new ArrayList<MapSecondaryObject>();

    private int mMapIndex;
    /**
     * Indexes of the maps that share state and staff data; element 0 is the map that owns that
     * data in saves, and the other maps read and write it through the game service's map data.
     */
    private int[] mSharedMapIndexes;

    MapRegions _regions;
    public final static int BUILDINGS_UNLIMITED = -1;

    private int width, height;

    private Map graphicsMap;
    private MapState mState;

    /**
     * Occupancy grid indexed [x][y]: each cell holds the object whose size-by-size footprint
     * covers it, so one object of size 3 appears in nine cells. addObject fills whole footprints,
     * and removeObject and resetAll clear them.
     */
    private MapObject[][] objects;
    private MapController buildingsLogic;
    private MapObjectCollection<MapObject> landObjects;
    private MapObjectCollection<Building> buildings;
    /**
     * Non-plant buildings accepted by addObject; randomBuilding draws from this collection.
     */
    private MapObjectCollection<Building> mRealBuildings;
    /**
     * Subset of mRealBuildings whose entries list is non-empty, so every building
     * randomBuildingWithEntries returns has at least one entry to walk to.
     */
    private MapObjectCollection<Building> mRealBuildingsWithEntries;
    /**
     * Objects chosen for demolition; markObject toggles membership and almostRemoveMarkedObjects
     * consumes the list.
     */
    ArrayList<MapObject> markedObjects;
    private HashMap<String,BuildingFactory> factories;
    private BuildingFactory defaultFactory;
    private PathFinder pathFinder;
    private Building selection;

    private boolean mHaveChest;

    /**
     * Count of non-plant buildings per region type, indexed by Building.regionType(); with a
     * length of 5, region types must lie in 0..4 or the increment in addObject throws.
     */
    private int mBuildingsCount[] = new int[5];

    boolean _buildingsVisible;
    /**
     * Pool of hidden ColorCell nodes: buildColorCell takes from it, and removeColorCell and
     * checkColorCellCacheSize put cells into it.
     */
    ArrayList<ColorCell> colorCellsCache;
    RoadManager _roadManager;
    /**
     * Cells currently highlighted by makeAvailableCells; null while no highlight is shown.
     */
    ArrayList<ColorCell> availableCells;
    /**
     * Starts at 1, and decreaseUpdateCount never takes it below 1.
     */
    private int mUpdateCount = 1;

    /**
     * Results of canPlaceBuilding: PR_YES placeable, PR_NO blocked, PR_ROTATE_ONLY placeable only
     * with the entry axes swapped, PR_NO_ROAD free ground but no entry touches a road.
     */
    final public static int PR_NO = 0;
    final public static int PR_YES = 1;
    final public static int PR_ROTATE_ONLY = 2;
    final public static int PR_NO_ROAD = 3;

    /**
     * Two more origins that canPlaceBuilding refuses outright, checked next to the four
     * written-out cells.
     */
    public static final CellCoord ILLEGAL_CELL_4 = new CellCoord(42,72);
    public static final CellCoord ILLEGAL_CELL_5 = new CellCoord(42,71);

    /**
     * Holds the notification observers registered in the constructor so release can remove them;
     * three of the five slots are filled.
     */
    private NotificationObserver observers[];

    private PersonController mPersonController;
    private TotemSystem mTotemSystem;

    /**
     * Cell where tourists are spawned and start their paths; set by touristsUnload and read by
     * unload and pathForTourist.
     */
    private CGPoint homePoint;

    /**
     * Achievement key for online time at the current player level; updatePerSecond rebuilds it
     * only when the level differs from prevLevel, and both fields are static, so every map shares
     * them.
     */
    private static String onlineLevel;
    private static int prevLevel = -1;

    /**
     * Display stretch factor; showArrow scales the tutorial arrow by its inverse to undo the
     * stretch.
     */
    float scale = GraphicsManager.getStretchMultiplier();

    /**
     * Sets up an empty grid of width by height cells, the object collections, the building
     * factories, the notification hooks and the person and totem controllers; objects arrive later
     * through addObject or loadFromDictionary.
     */
    public LogicMap(int width_, int height_, MapState state, MapRegions regions, Map map, int mapIndex, int[] sharedMaps){
        width = width_;
        height = height_;
        graphicsMap = map;
        _regions = regions;
        mState = state;
        constractIllegalPoint();
        mMapIndex = mapIndex;
        mSharedMapIndexes = sharedMaps;

        // Java fills the new array with nulls, so every cell starts empty.
        objects = new MapObject[width][height];
        buildingsLogic = new MapController(this, state);
        landObjects = new MapObjectCollection();
        buildings = new MapObjectCollection<Building>();
        mRealBuildings = new MapObjectCollection<Building>();
        mRealBuildingsWithEntries = new MapObjectCollection<Building>();
        markedObjects = new ArrayList<MapObject>(10);
        factories = new HashMap<String,BuildingFactory>();
        // Fallback used by createBuilding when neither the building name nor the info's factory
        // key matches a registered factory; it builds a plain Building.
        defaultFactory = new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap map, String name) {
                return new Building(map, name);
            }
        };
        // Factories are looked up by key; a building's info dictionary can name one of these keys
        // under "factory", and registerBuildingFactory can add more keys or replace these.
        factories.put("limitedBuildingsFactory", new LimitedBuildingsFactory());
        factories.put("contractBuildingsFactory", new ContractBuildingsFactory());
        factories.put("totemRadiusFactory", new TotemRadiusFactory());

        pathFinder = new PathFinder(this);
        _buildingsVisible = true;
        colorCellsCache = new ArrayList<ColorCell>(100);
        _roadManager = new RoadManager(this);

        // i is the next free observer slot; each registration stores the observer first and then
        // post-increments i, so release later finds it in the array.
        int i = 0;
        NotificationCenter center = NotificationCenter.defaultCenter();
        observers = new NotificationObserver[5];
        observers[i] = new NotificationObserver("ActionToggleVisibility"){
            @Override
            public void onMessage(Object sender, Object data) {
                onToggleVisibility();
            }
        };
        center.addObserver(observers[i++]);
        observers[i] = new NotificationObserver("NotifyDetailChanged"){
            @Override
            public void onMessage(Object sender, Object data) {
                onNotifyDetailChanged();
            }
        };
        center.addObserver(observers[i++]);
        // Registered with an empty handler, so tutorial step notifications have no effect on this
        // map.
        observers[i] = new NotificationObserver("NotifyTutorialStepChanged"){
            @Override
            public void onMessage(Object sender, Object data) {
            }
        };
        center.addObserver(observers[i++]);

        // PersonController receives both the graphics map and this logic map; resetAll, reached
        // through release, later clears the tourists and staff it holds.
        mPersonController = new PersonController(map, this);
        mTotemSystem = new TotemSystem(this);
    }

    public ArrayList<CellCoord> getIllegalPoint() {
        return illegalPoint;
    }

    /**
     * Fills illegalPoint with the 2x2 block of cells from (37,66) to (38,67); it runs once from
     * the constructor, and a second call would add the same four cells again.
     */
    private void constractIllegalPoint()
    {
        CellCoord cellCoord = new CellCoord(37, 66);
        illegalPoint.add(cellCoord);

        cellCoord = new CellCoord(37, 67);
        illegalPoint.add(cellCoord);

        cellCoord = new CellCoord(38, 66);
        illegalPoint.add(cellCoord);

        cellCoord = new CellCoord(38, 67);
        illegalPoint.add(cellCoord);
    }

    /**
     * Tears the map down: observers are removed first so no notification reaches a half-cleared
     * map, secondary objects are reset and forgotten, and resetAll empties the grid, collections,
     * roads and people.
     */
    public void release(){
        for(int i=0;i<observers.length;i++){
            NotificationCenter.defaultCenter().removeObserver(observers[i]);
        }

        for(MapSecondaryObject obj : secondaries){
            obj.reset();
        }

        secondaries.clear();

        resetAll();
    }

    /**
     * Objects in this list get update and updatePerSecond calls until removed; createDropEffect
     * registers every drop image here.
     */
    public void addSecondaryObject(MapSecondaryObject obj){
        secondaries.add(obj);
    }

    public void removeSecondaryObject(MapSecondaryObject obj){
        secondaries.remove(obj);
    }

    @Override
    public ArrayList<MapSecondaryObject> getSecondaries(){
        return secondaries;
    }

    @Override
    public PathFinder getPathFinder(){
        return pathFinder;
    }

    public void setAdmin(Building admin){
        _admin = admin;
    }

    public Building getAdmin(){
        return _admin;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    @Override
    public RoadManager getRoadManager() {
        return _roadManager;
    }

    @Override
    public boolean buildingsVisible() {
        return _buildingsVisible;
    }

    public int[] getSharedMapIndexes(){
        return mSharedMapIndexes;
    }

    @Override
    public int getMapIndex(){
        return mMapIndex;
    }

    public ArrayList<Building> allBuildings(){
        return buildings.objects();
    }

    /**
     * The limit comes from the game service for this map index and level; addObject asks
     * canAddBuilding, which returns true in this class, rather than this limit.
     */
    public int getBuildingsLimit(int level){
        return ServiceLocator.getGameService().getMapBuildingsLimit(mMapIndex, level);
    }

    /**
     * Sum of the five region counters; plants are not included because addObject and removeObject
     * skip them.
     */
    public int totalBuildingsCount(){
        int sum = 0;
        for (int i=0; i<mBuildingsCount.length; ++i)
            sum += mBuildingsCount[i];

        return sum;
    }

    /**
     * level is used directly as an index into the five counters, so values outside 0..4 throw.
     */
    public int buildingsCountAt(int level){
        return mBuildingsCount[level];
    }

    /**
     * Records obj in its collection and stamps its footprint into the grid. Non-plant buildings
     * also bump the counter for their region type, join mRealBuildings (and
     * mRealBuildingsWithEntries when they have entries), refresh the live building-count
     * achievement outside guest mode, and register totem buildings with the TotemSystem. The
     * footprint covers x..x+size-1 by y..y+size-1 with no bounds check, so the caller must pass a
     * coordinate that fits; size 2 at (10,4) fills (10,4), (11,4), (10,5) and (11,5), overwriting
     * whatever those cells held.
     */
    @Override
    public void addObject(MapObject obj){
        boolean skip = false;

        // Land-type objects and all others go to separate collections; removeObject picks the
        // collection by the same test.
        MapObjectCollection m = obj.isLandType() ? landObjects : buildings;

        if (obj instanceof Building)
        {
            Building building = (Building)obj;
            if (!building.isPlant())
            {
                int level = building.regionType();
                if (!canAddBuilding(level))
                    skip = true;
                else
                {
                    ++mBuildingsCount[level];
                    mRealBuildings.add(building);

                    if (building.entries() != null && building.entries().size() > 0)
                        mRealBuildingsWithEntries.add(building);

                    // The achievement key carries a one-based map number, so map index 0 writes
                    // count_buildings_now_1.
                    if(!ServiceLocator.getGameService().isGuestMode()) {
                        AchievementsLogic.sharedLogic().setValue(totalBuildingsCount(), "count_buildings_now_" + (mMapIndex + 1));
                    }

                    if (building.isTotem())
                    {
                        if (building instanceof TotemRadiusBuilding)
                            mTotemSystem.addTotem((TotemRadiusBuilding)building);
                    }
                }
            }
        }

        // A refused building is neither collected nor placed on the grid; since canAddBuilding
        // returns true in this class, skip stays false unless that method is overridden.
        if (skip)
            return;

        m.add(obj);

        CellCoord coord = obj.coord();
        int size = obj.size();

        for(int dx = coord.x; dx < coord.x + size; dx++)
            for(int dy = coord.y; dy < coord.y + size; dy++){
                objects[dx][dy] = obj;
        }
    }

    /**
     * Undoes addObject: collection, counters, achievement, totem registration and grid cells. The
     * cells are cleared from the object's current coord and size, so neither may change between
     * addObject and removeObject.
     */
    @Override
    public void removeObject(MapObject object) {
        // Removing a land object also calls staffRemoveAny on the PersonController; removing a
        // building does not.
        if(object.isLandType())
            mPersonController.staffRemoveAny();

        ((MapObjectCollection) (object.isLandType() ? landObjects : buildings)).remove(object);
        if (object instanceof Building)
        {
            Building building = (Building)object;
            if (!building.isPlant())
            {
                int level = building.regionType();
                // Mirror of the increment in addObject; a building that was never added would take
                // this counter below zero.
                --mBuildingsCount[level];
                mRealBuildings.remove(building);

                if (building.entries() != null && building.entries().size() > 0)
                    mRealBuildingsWithEntries.remove(building);

                if(!ServiceLocator.getGameService().isGuestMode()) {
                    AchievementsLogic logic = AchievementsLogic.sharedLogic();
                    logic.setValue(totalBuildingsCount(), "count_buildings_now_" + (mMapIndex + 1));
                }

                if(mMapIndex == 1)
                    Log.v(getClass().getSimpleName(), String.valueOf(mBuildingsCount[level]));

                if (building.isTotem())
                {
                    if (building instanceof TotemRadiusBuilding)
                        mTotemSystem.removeTotem((TotemRadiusBuilding)building);
                }
            }
        }

        CellCoord coord = object.coord();
        int size = object.size();
        for(int i = coord.x; i < coord.x + size; i++)
            for(int j = coord.y; j < coord.y + size; j++){
                objects[i][j] = null;
            }
    }

    public MapObject objectAt(CellCoord coord){
        return objectAt(coord.x, coord.y);
    }

    /**
     * Out-of-range coordinates give null instead of throwing, so callers can probe the neighbours
     * of edge cells; isRoadAt and isRoadNear depend on this.
     */
    @Override
    public MapObject objectAt(int x, int y){
        if(x < 0 || y < 0 || x >= width || y >= height)
            return null;
        return objects[x][y];
    }

    /**
     * Checks every cell of the size-by-size square at (x,y): its region type must match the
     * land_type bit mask, its region must be unlocked and the grid cell must be empty. The first
     * failing cell returns false.
     */
    @Override
    public boolean canPlaceObjectAt(int x, int y, int size, int land_type) {
        // The bound uses >=, so the square must end at least one cell short of the far edge: with
        // a width of 100 and size 2, the largest accepted x is 97, since 98 + 2 >= 100.
        if(x < 0 || y < 0 || x + size >= width || y + size >= height)
            return false;

        MapRegions r = _regions;

        for(int dx = 0; dx < size; dx++)
            for(int dy = 0; dy < size; dy++){
                int ox = x + dx;
                int oy = y + dy;
                char region = r.regionAt(ox, oy);
                // land bit of the cell, matched against the allowed land mask
                int regionType;
                // Region types 1, 2 and 3 become bits 1, 2 and 4; type 4 and unknown types become
                // 0 and so never match. A land_type of 3 accepts cells of region type 1 or 2,
                // while a land_type of 4 accepts only region type 3.
                switch(r.getRegionType(region))
                {
                    case 1:
                        regionType = 1;
                        break;

                    case 2:
                        regionType = 2;
                        break;

                    case 3:
                        regionType = 4;
                        break;

                    case 4:
                    default:
                        regionType = 0;
                        break;
                }

                if ((regionType & land_type) == 0)
                    return false;

                if (!r.regionIsUnlocked(region))
                    return false;

                if (objects[ox][oy] != null)
                    return false;
            }
        return true;
    }

    /**
     * Reads this map's own grid, whereas canPlaceBuilding asks the RoadManager whether a road is
     * present.
     */
    public boolean isRoadAt (int x, int y)
    {
        MapObject object = objectAt(x, y);
        return object != null && object instanceof RoadCell;
    }

    /**
     * True when any of the four side neighbours from the x and y offset tables holds a road;
     * diagonal cells are not checked.
     */
    private boolean isRoadNear (CellCoord coord)
    {
        for (int i = 0; i < 4; i++)
            if (isRoadAt(coord.x + x[i], coord.y + y[i]))
                return true;

        return false;
    }

    /**
     * Returns one of the PR_ codes. After the fixed forbidden origins and the free-ground test, a
     * building with entries passes only when some entry, offset by the building's coord, lands on
     * a road; with checkRotate the entries are tried again with x and y swapped, which gives
     * PR_ROTATE_ONLY. A building whose entries are null or empty only needs free ground. The cast
     * means object must be a Building.
     */
    @Override
    public int canPlaceBuilding(MapObject object, boolean checkRotate){
        CellCoord coord = object.coord();

        // Origins at these six fixed cells are refused before any other test, whatever the
        // building's size.
        if (coord.x == 37 && (coord.y == 66 || coord.y == 67))
            return PR_NO;
        if (coord.x == 38 && (coord.y == 66 || coord.y == 67))
            return PR_NO;
        if (coord.x == ILLEGAL_CELL_4.x && coord.y == ILLEGAL_CELL_4.y)
            return PR_NO;
        if (coord.x == ILLEGAL_CELL_5.x && coord.y == ILLEGAL_CELL_5.y)
            return PR_NO;

        int size = object.size();

        if(!canPlaceObjectAt(coord.x, coord.y, size, object.regionType()))
            return PR_NO;

        ArrayList<CellCoord> entries = ((Building)object).entries();
        if(entries != null){
            int entries_size = entries.size();
            if(entries_size > 0) {
                for (CellCoord entry : entries) {
                    int x = entry.x + coord.x;
                    int y = entry.y + coord.y;
                    // Entry offsets are relative to the building's origin: entry (1,2) on a
                    // building at (20,30) tests for a road at (21,32).
                    if(_roadManager.isRoadAt(x, y))
                        return PR_YES;
                }

                // With the axes swapped, the same entry (1,2) on a building at (20,30) tests
                // (22,31) instead.
                if (checkRotate)
                {
                    for (CellCoord entry : entries) {
                        int x = entry.y + coord.x;
                        int y = entry.x + coord.y;
                        if(_roadManager.isRoadAt(x, y))
                            return PR_ROTATE_ONLY;
                    }
                }

                return PR_NO_ROAD;
            }
        }
        return PR_YES;
    }

    @Override
    public void addBuilding(Building building){
        addObject(building);
    }

    /**
     * Detaches the shared tutorial arrow without cleanup, so its actions survive and showArrow can
     * attach it again; a missing arrow is only logged.
     */
    @Override
    public void removeArrow(){
        CCNode arrow = TutorialController.sharedController().getArrow();
        if(arrow != null){
            arrow.removeFromParentAndCleanup(false);
        }else{
            Log.e("arrow", "arrow null");
        }
    }

    /**
     * Places the shared tutorial arrow above the building: x is the status position shifted by
     * cgSize.width, and y adds the sprite height and cgSize.height. The arrow is detached from any
     * earlier parent before being added to the graphics map at z-order 5, since a cocos2d node can
     * have only one parent.
     */
    @Override
    public void showArrow(Building building, CGSize cgSize){
        CCNode arrow = TutorialController.sharedController().getArrow();
        if(arrow != null) {
            arrow.setPosition(building.statusPosition().x + cgSize.width, building.statusPosition().y + building.getSpr().getContentSize().height + cgSize.height);
            arrow.setAnchorPoint(0,0);
            arrow.setScale(1/scale);
            arrow.removeFromParentAndCleanup(false);
            arrow.setVertexZ(55);
            graphicsMap.addChild(arrow, 5);
        }
    }

    /**
     * Creates the building through createBuilding, sets its origin and adds it; createBuilding
     * returns null for unknown names, and setCoord then throws.
     */
    public Building addBuilding(String name, CellCoord coord){
        return addBuilding(name, coord.x, coord.y);
    }

    public Building addBuilding(String name, int x, int y) {
        Building building = createBuilding(name);

        building.setCoord(x, y);
        addBuilding(building);

        return building;
    }

    @Override
    public int countBuildingsByName(String name){
        return countBuildingsByName(name, false);
    }

    /**
     * Counts buildings with this name, or with the same icon when checkIcon is set, on this map
     * and in the saved data of every other shared map. A pearl_caravan counts only when its next
     * present time is set: below Integer.MAX_VALUE for a live building, present and at most
     * Integer.MAX_VALUE in saved data. The icon of name is looked up before the loop, so name must
     * be known to the object info.
     */
    @Override
    public int countBuildingsByName(String name, boolean checkIcon){
        int result = 0;

        String icon = (String)ServiceLocator.getMapObjectInfo().info(name).get("icon");

        for(Building building : buildings.objects()){
            String build_name = building.name();
            String build_icon = (String)ServiceLocator.getMapObjectInfo().info(build_name).get("icon");
            boolean check = (checkIcon && icon.equals(build_icon));
            if(name.equals(build_name) || check)
            {
                if (!name.equals("pearl_caravan") || ((PearlCaravan)building).getNextPresentReadyTime() < Integer.MAX_VALUE)
                    result += 1;
            }
        }

        // The current map is skipped because its buildings were already counted live above; shared
        // maps with no saved data are skipped too.
        for (int id : mSharedMapIndexes)
        {
            if (id != mMapIndex)
            {
                HashMap<String,Object> data = ServiceLocator.getGameService().getMapData(id);
                if (data == null)
                    continue;

                ArrayList<HashMap<String,Object>> objects = (ArrayList<HashMap<String,Object>>)data.get("buildings");
                for(HashMap<String, Object> building : objects){
                    String build_name = (String)building.get("name");
                    String build_icon = (String)ServiceLocator.getMapObjectInfo().info(build_name).get("icon");
                    boolean check = (checkIcon && icon.equals(build_icon));
                    if(name.equals(build_name) || check)
                    {
                        if (!name.equals("pearl_caravan") || (building.containsKey("mNextPresentReadyTime") && AndroidHelpers.getLongValue(building.get("mNextPresentReadyTime")) <= Integer.MAX_VALUE))
                            result += 1;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Searches three places in turn and stops at the first hit: buildings on this map, then with
     * checkMap the saved buildings of the other of maps 0 and 1, then with checkWarehouse the
     * warehouse objects.
     */
    @Override
    public boolean isBuildingExistsByName(String name, boolean checkMap, boolean checkWarehouse)
    {
        boolean result = false;

        for(Building building : buildings.objects()){
            if (name.equals(building.name()))
            {
                result = true;
                break;
            }
        }

        if (!result && checkMap)
        {
            // Map 0 checks map 1 and every other index checks map 0, so map 2 also checks map 0.
            int id = mMapIndex == 0 ? 1 : 0;
            HashMap<String,Object> data = ServiceLocator.getGameService().getMapData(id);
            if (data != null)
            {
                ArrayList<HashMap<String,Object>> objects = (ArrayList<HashMap<String,Object>>)data.get("buildings");
                for(HashMap<String, Object> building : objects){
                    if (building.get("name").equals(name))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        if (!result && checkWarehouse)
        {
            ArrayList<HashMap<String, Object>> objects = ServiceLocator.getWarehouse().getObjects();
            for(HashMap<String, Object> building : objects){
                if (name.equals((String)building.get("name")))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Looked up by name among the land objects; the cast throws if an object of another type is
     * stored under that name.
     */
    @Override
    public WonderGirl getWonderGirlInCurPart(){
        return (WonderGirl) landObjects.get("world_wonder_girl");
    }

    /**
     * Repairs every building that reports canRepair, except hotel_atlass and trader, without
     * charging the player, and returns how many were repaired.
     */
    public int repairAll(){
        int repaired_count = 0;
        for(Building b : buildings.objects()){
            if(b.canRepair() && !b.name().equals("hotel_atlass") && !b.name().equals("trader")){
                getController().repairBuildingWithoutCharge(b);
                repaired_count++;
            }
        }
        return repaired_count;
    }

    /**
     * Does nothing in guest mode or while the game service reports isGoing; otherwise every
     * building is handed to the controller's payBuilding.
     */
    public void collectAll(){
        if (ServiceLocator.getGameService().isGoing() || ServiceLocator.getGameService().isGuestMode()) {
            return;
        }

        for(Building b : buildings.objects()){
            ServiceLocator.getMap().getController().payBuilding(b);
        }
    }

    @Override
    public void registerBuildingFactory(String name, BuildingFactory factory){
        factories.put(name, factory);
    }

    /**
     * Factory lookup order: a factory registered under the building name itself, then the factory
     * named by the info's "factory" key, then defaultFactory. A name whose info gives factory
     * "contractBuildingsFactory" is built by ContractBuildingsFactory. Returns null when no
     * factory is registered under the name and the object info has no entry for it.
     */
    @Override
    public Building createBuilding(String name){
        BuildingFactory factory = factories.get(name);
        String factory_name = null;
        if(factory == null){
            HashMap<String,Object> infoDict = ServiceLocator.getMapObjectInfo().info(name);
            if (infoDict == null)
            {
                Log.e("createBuilding", "building " + name + " not found!");
                return null;
            }

            factory_name = (String)infoDict.get("factory");
            if(factory_name != null)
                factory = factories.get(factory_name);
            if(factory == null)
                factory = defaultFactory;
        }
        return factory.createBuilding(this, name);
    }

    @Override
    public MapObjectCollection<Building> getBuildings(){
        return buildings;
    }

    @Override
    public MapObjectCollection<MapObject> getLandObjects() {
        return landObjects;
    }

    @Override
    public MapController getController(){
        return buildingsLogic;
    }

    @Override
    public void showBonusAtPosition(CGPoint position, int xp, int energy, int dollars, int piastres, int coins, boolean is_happy, String sound) {
        showBonusAtPosition(position, xp, energy, dollars, piastres, coins, is_happy, sound, 0);
    }

    /**
     * Builds a BonusNode for the amounts and, when dollars or piastres are positive, fires a
     * fireworks effect using the dollar icon if dollars > 0 and the piastre icon otherwise.
     */
    public void showBonusAtPosition(CGPoint position, int xp, int energy, int dollars, int piastres, int coins, boolean is_happy, String sound, int totemBuffVar) {
        final BonusNode node = new BonusNode(xp, energy, dollars, piastres, coins, false, true, sound, totemBuffVar);
        node.setVertexZ(55);

        if ((dollars > 0) || (piastres > 0)){
            Effects.fireworksEffect(position, dollars > 0 ? "dollarsSmall.png" : "piastrSmall.png", 200);
        }

        showBonusAtPosition(position, node);
    }

    @Override
    public void showBonusAtPosition(CGPoint position, int xp, int energy, int coins, boolean is_happy, String sound) {
        final BonusNode node = new BonusNode(xp, energy, 0, 0, coins, false, true, sound);
        node.setVertexZ(55);

        showBonusAtPosition(position, node);
    }

    /**
     * Shared popup animation: the node is centred horizontally on position and added at z-order 6,
     * then over 3 seconds it fades to 0 with an exponential ease-in while rising 50 units, and
     * removes itself when the sequence ends, so callers need not remove it.
     */
    public void showBonusAtPosition(CGPoint position,final CCNode bonusNode) {
        bonusNode.setPosition(position);
        bonusNode.setAnchorPoint(0.5f, 0);

        graphicsMap.addChild(bonusNode, 6);

        float fadeDuration = 3.0f;
        bonusNode.runAction(CCSequence.actions(
                CCSpawn.actions(
                        CCEaseExponentialIn.action(CCFadeTo.action(fadeDuration, 0)),
                        CCMoveBy.action(fadeDuration,CGPoint.ccp(0, 50))
                ),
                CCCallFunc.action(new CallFuncDelegate() {
                    @Override
                    public void invoke() {
                        bonusNode.removeSelf();
                    }
                }, "invoke")
        ));
    }

    public void showBonusAtBuilding(Building building, int xp, int energy, int dollars, int piastres, int coins, String sound) {
        showBonusAtBuilding(building, xp, energy, dollars, piastres, coins, sound, 0);
    }

    public void showBonusAtBuilding(Building building, int xp, int energy, int dollars, int piastres, int coins, String sound, int totemBuffVar) {
        showBonusAtPosition(building.statusPosition(), xp, energy, dollars, piastres, coins, false, sound, totemBuffVar);
    }

    /**
     * The window centre is converted into the graphics map's node space, so the popup appears
     * mid-screen wherever the map has been scrolled or zoomed.
     */
    public void showBonusAtCenterWithMoney1(int xp, int energy, int coins) {
        CGSize cgSize = CCDirector.sharedDirector().winSize();
        CGPoint position = CGPoint.ccpMult(CGPoint.ccp(cgSize.width, cgSize.height), 0.5f);
        position = graphicsMap.convertToNodeSpace(position);
        showBonusAtPosition(position, xp, energy, coins, true, null);
    }

    /**
     * Creates a drop image that flies along a Bezier arc to a random point on a circle around
     * position, rests there 8 seconds and then removes itself. It is added to the graphics map, to
     * the secondary objects and as a clickable object; callers then give it a touch delegate.
     */
    public ClickableImage createDropEffect(final String filename, float scale, CGPoint position)
    {
        final ClickableImage image = new ClickableImage(filename);

        // Images that are not special files are drawn at half size.
        if(!BitmapHelpers.checkSpecialImageFile(filename))
            image.setScale(0.5f);

        image.setPosition(position);

        // The radius shrinks as the map zooms in: r = 80 / max(scale, 1), so at scale 2 r is 40
        // and at scale 0.5 it stays 80. dx_int is a random vertical offset within r and dx the
        // matching horizontal offset on the circle with a random sign; with r 40 and dx_int 24, dx
        // is 32 or -32, putting the end 40 units from position.
        int orient = (Math.random() < .5) ? -1 : 1;
        int r = (int) ((80) * (1.0f/Math.max(MainScene.instance().getMapLayer().getScale(),1.0f)));
        final int dx_int = AndroidHelpers.random_int(-r,r);
        int dx = orient * (int)Math.sqrt(r*r-dx_int*dx_int);
        CGPoint end = CGPoint.make(position.x+dx,position.y+dx_int);
        CCBezierConfig bezConf = new CCBezierConfig();
        bezConf.endPosition = end;
        // Both control points sit 100 units above the midpoint of start and end, giving the arc a
        // single hump.
        bezConf.controlPoint_1 = CGPoint.make((end.x+position.x)/2,(end.y+position.y)/2+100);
        bezConf.controlPoint_2 = bezConf.controlPoint_1;
        image.runAction(CCSequence.actions(CCBezierTo.action(1, bezConf),
                CCDelayTime.action(8),
                CCCallFunc.action(new CallFuncDelegate() {
                    @Override
                    public void invoke() {
                        image.removeSelf();
                    }
                }, "invoke")
        ));

        // Registering the image as a secondary and a clickable object lets it receive this map's
        // updates and be tapped through the graphics map.
        graphicsMap.addChild(image, 5);
        addSecondaryObject(image);
        graphicsMap.addClickableObject(image, true);
        return image;
    }

    /**
     * Default touch handling for drops with no delegate of their own: a tap removes the image and
     * its clickable entry and plays the collect sound, while onShouldBeRemoved only drops the
     * clickable entry.
     */
    private void setupClickableImage (final ClickableImage image){
        MapTouchDelegate delegate = new MapTouchDelegate() {
            @Override
            public void onTouch() {
                Log.v("Map","ClickableImage::onTouch()");
                image.removeFromParentAndCleanup(true);
                graphicsMap.removeClickableObject(image);
                SoundSystem.playSound(R.raw.item_collect);
            }

            @Override
            public void onShouldBeRemoved() {
                Log.v("Map","ClickableImage::onShouldBeRemoved()");
                graphicsMap.removeClickableObject(image);
            }
        };
        image.setDelegate(delegate);
    }

    @Override
    public void showClickableDrop(String filename, CGPoint position, MapTouchDelegate delegate){
        ClickableImage image = createDropEffect(filename,0.5f,position);

        if(delegate == null){
            setupClickableImage(image);
        }else{
            image.setDelegate(delegate);
        }
    }

    /**
     * Shows nothing when count is 0 or less. On tap the image gives way to a rising popup of count
     * beside the icon, at half scale unless the icon is a special file.
     */
    @Override
    public void showClickableDrop2(final int count, final String icon, CGPoint position){
        if(count > 0){
            final ClickableImage img = createDropEffect(icon, 0.5f, position);

            img.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    LabelAndIconNode node;
                    if(!BitmapHelpers.checkSpecialImageFile(icon))
                        node = new LabelAndIconNode(String.valueOf(count), icon, false, false, 0.5f);
                    else
                        node = new LabelAndIconNode(String.valueOf(count), icon, false, false);
                    showBonusAtPosition(img.getPosition(), node);
                    img.removeFromParentAndCleanup(true);
                    getGraphicsMap().removeClickableObject(img);
                    SoundSystem.playSound(R.raw.item_collect);
                }

                @Override
                public void onShouldBeRemoved() {
                    getGraphicsMap().removeClickableObject(img);
                }
            });
        }
    }

    /**
     * Like showClickableDrop2, but the icon comes from getBonusDropIcon(type, item), and weapon
     * drops are logged as an analytics event before the image is made. A count of 0 or less shows
     * nothing and logs nothing.
     */
    @Override
    public void showClickableDrop(final int count, final String type, final String item, CGPoint position){
        if(count > 0) {
            if (ServiceLocator.getProfileState().getResourceManager().isWeapon(item))
                LogManager.instance().logEvent("event_boss_tourist_weapon_drop", "type", item, "count", count);

            final String icon = getBonusDropIcon(type, item);

            final ClickableImage img = createDropEffect(icon, 0.5f, position);

            img.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    LabelAndIconNode node;
                    if(!BitmapHelpers.checkSpecialImageFile(icon))
                        node = new LabelAndIconNode(amountStr(type, count), icon, false, false, 0.5f);
                    else
                        node = new LabelAndIconNode(amountStr(type, count), icon, false, false);
                    showBonusAtPosition(img.getPosition(), node);
                    img.removeFromParentAndCleanup(true);
                    getGraphicsMap().removeClickableObject(img);
                    SoundSystem.playSound(R.raw.item_collect);
                }

                @Override
                public void onShouldBeRemoved() {
                    getGraphicsMap().removeClickableObject(img);
                }
            });
        }
    }

    /**
     * The icon string is passed to amountStr as the type, and the long count is narrowed to int
     * for the label.
     */
    @Override
    public void showClickablePursuitPoints(final long count, CGPoint position, final String icon){
        if(count > 0) {
            final ClickableImage img = createDropEffect(icon, 0.5f, position);
                img.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        LabelAndIconNode node;
                        node = new LabelAndIconNode(amountStr(icon, (int)count), icon, false, false, 0.5f);
                        showBonusAtPosition(img.getPosition(), node);
                        img.removeFromParentAndCleanup(true);
                        getGraphicsMap().removeClickableObject(img);
                        SoundSystem.playSound(R.raw.item_collect);
                    }

                    @Override
                    public void onShouldBeRemoved() {
                        getGraphicsMap().removeClickableObject(img);
                    }
                });
        }
    }

    /**
     * Each item becomes its own clickable drop from the same start; each image picks its own
     * random landing point.
     */
    @Override
    public void showBonuses(ArrayList<BonusDropItem> list, CGPoint position)
    {
        for (BonusDropItem item : list)
        {
            showClickableDrop(item.getAmount(), item.getType(), item.getDropName(), position);
        }
    }

    /**
     * Gives an empty label for a count of 0 and the decimal count otherwise.
     */
    private String amountStr(String type, int count){
        if(count == 0){
            return "";
        }

        return String.valueOf(count);
    }

    /**
     * Maps a drop type to an image path. Resource-like types use the item's resource icon under
     * icons/, and the blueprint case matches any type containing "blueprint". Checks run top to
     * bottom and the first match wins; an unknown type is logged and gets the fallback file name.
     */
    private String getBonusDropIcon(String type, String item){
        if(type.equals("resource") || type.equals("rand_scroll") || type.equals("recipe") || type.equals("cert") || type.equals("chest_bonus") || type.equals("bonus_chest")){
            return "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(item);
        }else if(type.equals("money1")){
            return "dollarsSmall.png";
        }else if(type.equals("money2")){
            return "piastrSmall.png";
        }else if(type.contains("blueprint")){
            return "blueprint-drop.png";
        }else if(type.equals("energy")){
            return "action_energy_drop.png";
        }else if(type.equals("exp") || type.equals("xp")){
            return "achiv_small_xp.png";
        }
        else if(type.equals("pvpScore")){
            return "pvpScore.png";
        }
        else if(type.equals("minigame_rating_points")){
            return "minigame_rating_points.png";
        }

        Log.e("drop icon", "missing icon for "+type);
        return "epmty.png";
    }

    /**
     * Applies visibility to every building without changing _buildingsVisible; onToggleVisibility
     * keeps the flag and the buildings in step.
     */
    public void setBuildingsVisible(boolean visible){
        for(Building building : buildings.objects()){
            building.setVisible(visible);
        }
    }

    /**
     * Flips the flag and applies it; while buildings are hidden each one shows its cells instead,
     * and showing the buildings again hides those cells.
     */
    public void onToggleVisibility(){
        _buildingsVisible = !_buildingsVisible;
        setBuildingsVisible(_buildingsVisible);

        for(Building building : buildings.objects()){
            if(_buildingsVisible)
                building.hideCells();
            else
                building.showCells();
        }
    }

    /**
     * Returns every highlighted cell to the pool and sets availableCells to null; does nothing
     * when no highlight is shown.
     */
    @Override
    public void clearAvailableCells(){
        if(availableCells != null){
            for(ColorCell cell : availableCells){
                removeColorCell(cell);
            }
            availableCells = null;
        }
    }

    /**
     * Highlights every cell that some valid placement of the building would cover. Region type 4
     * buildings try every origin on the map; others try only origins that put one of their entries
     * on an existing road cell. Marks go into a boolean grid first, so a cell covered by several
     * placements gets just one ColorCell.
     */
    @Override
    public void makeAvailableCells(Building building){
        clearAvailableCells();
        boolean cells[][] = new boolean[width][height];

        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                cells[x][y] = false;

        int size = building.size();

        ArrayList<CellCoord> entries = building.entries();

        if (building.regionType() == 4)
        {
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                {
                    if (canPlaceObjectAt(x, y, size, building.regionType()))
                    {
                        for (int ox = x; ox < x + size; ox++)
                            for (int oy = y; oy < y + size; oy++)
                                cells[ox][oy] = true;
                    }
                }
        }
        else
        {
            ArrayList<RoadCell> roads = _roadManager.allCells();
            for(RoadCell rcell : roads){
                if(entries != null){
                    for(CellCoord e : entries){
                        CellCoord c = rcell.coord();
                        // The origin is the road cell minus the entry offset: a road at (10,5)
                        // with entry (2,0) tries origin (8,5), putting that entry on the road.
                        // Negative origins are refused by canPlaceObjectAt, so the cells loop
                        // below is not reached for them.
                        int dx = c.x - e.x;
                        int dy = c.y - e.y;
                        if(canPlaceObjectAt(dx, dy, size, building.regionType())){
                            for(int ox = dx; ox < dx + size; ox++)
                                for(int oy = dy; oy < dy + size; oy++){
                                    cells[ox][oy] = true;
                                }
                        }
                    }
                }
            }
        }

        // Highlight cells use colour 1 and are taken from the pool in x-then-y order.
        availableCells = new ArrayList<ColorCell>(100);
        for (int i=0; i<width; ++i)
            for (int j=0; j<height; ++j)
            {
                if (cells[i][j])
                {
                    ColorCell cell = buildColorCell(i, j, 1);
                    availableCells.add(cell);
                }
            }
    }

    /**
     * New cells start hidden, so an unused pooled cell stays invisible until buildColorCell shows
     * it.
     */
    private ColorCell newColorCell(int color){
        ColorCell result = new ColorCell(color);
        result.setVisible(false);
        return result;
    }

    /**
     * Takes the last pooled cell if any, else makes a new one, then recolours, shows and positions
     * it; the caller keeps the cell until it hands it back through removeColorCell.
     */
    public ColorCell buildColorCell(int x, int y, int color){
        ColorCell result;
        if(colorCellsCache.size() > 0){
            result = colorCellsCache.remove(colorCellsCache.size()-1);
            result.setCellColor(color);
        }else{
            result = newColorCell(color);
        }

        result.setVisible(true);
        result.setCoord(x, y);
        return result;
    }

    /**
     * Hides the cell and returns it to the pool for reuse by buildColorCell.
     */
    public void removeColorCell(ColorCell cell){
        cell.setVisible(false);
        colorCellsCache.add(cell);
    }

    /**
     * While buildings are visible, grows the pool to at least the number of cells under buildings
     * and non-road land objects, so later highlights need fewer new nodes. A 2x2 and a 3x3
     * building give 4 + 9 = 13; with 5 pooled cells, 8 new ones are added. This method only adds
     * cells, never removes them.
     */
    public void checkColorCellCacheSize(){
        if(_buildingsVisible){
            int count = 0;
            for(Building b : buildings.objects()){
                int s = b.size();
                count += (s * s);
            }
            for(MapObject b: landObjects.objects()){
                if(!(b instanceof RoadCell)){
                    int s = b.size();
                    count += (s*s);
                }
            }

            int diff = count - colorCellsCache.size();
            if(diff > 0){
                for(int i=0;i<diff;i++){
                    colorCellsCache.add(newColorCell(1));
                }
            }
        }
    }

    /**
     * Road cells use a 1x1 footprint and land mask 1, so they fit only on free, unlocked cells of
     * region type 1.
     */
    @Override
    public boolean canPlaceRoadCellAt(int x, int y){
        return canPlaceObjectAt(x, y, 1, 1);
    }

    /**
     * Returns the map to an empty state: clears the pool, calls removeSelf on the object in every
     * occupied cell and nulls the grid, resets all four collections, the roads, the marks, the
     * tourist spawner and the people, makes buildings visible again and zeroes the region
     * counters.
     */
    private void resetAll(){
        colorCellsCache.clear();

        for(int x=0;x<width;x++){
            for(int y=0;y<height;y++){
                if(objects[x][y] != null){
                    objects[x][y].removeSelf();
                }
                objects[x][y] = null;
            }
        }

        landObjects.reset();
        buildings.reset();
        mRealBuildings.reset();
        mRealBuildingsWithEntries.reset();
        _roadManager.removeAllCells();
        markedObjects.clear();

        // Stops the once-per-second tourist spawner that touristsUnload starts.
        CCScheduler.sharedScheduler().unschedule("unload", this);

        mPersonController.touristRemoveAll();
        mPersonController.staffRemoveAll();
        mPersonController.reset();

        _buildingsVisible = true;

        for (int i=0; i<mBuildingsCount.length; ++i)
            mBuildingsCount[i] = 0;
    }

    /**
     * Linear search over buildings for a matching unique id; land objects are not searched.
     */
    public boolean haveUniq(long uniq){
        for(Building building : buildings.objects()){
            if(building.getUniq() == uniq){
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and fills one building from saved data; buildings refused by checkBuilding and
     * buildings saved in the placing state are dropped without reaching the grid.
     */
    private void loadBuilding(HashMap<String, Object> obj) {
        String name = (String) obj.get("name");
        // A saved name that is no longer known makes createBuilding return null, and that
        // building is skipped.
        Building building = createBuilding(name);
        if (building == null)
            return;

        building.loadFromDictionary(obj);

        if (checkBuilding(building, false))
        {
            if (building.state() != Building.STATE_PLACING)
            {
                addBuilding(building);
            }
        }
    }

    /**
     * Refuses a building only when the grid cell at its origin already holds a building named
     * world_wonder; any other occupant, or none, passes. Only the origin cell is examined, not the
     * whole footprint.
     */
    private boolean checkBuilding(Building building, boolean isTutor) {
        MapObject obj = objectAt(building.coord());
        if (obj != null && obj instanceof Building)
        {
            Building ob = (Building)obj;

            if (ob.name().equals("world_wonder"))
            {
                return false;
            }
            else
                return true;
        }
        else
            return true;
    }

    public void loadFromDictionary(HashMap<String, Object> obj)
    {
        loadFromDictionary(obj, false);
    }

    /**
     * Replaces the whole map from saved data; a null dict leaves the map untouched. Order: reset,
     * zero the two building counters, shared state, roads, buildings (skipped when only shared
     * data is wanted, except in guest mode), regions, then the guest cleaning setup or the staff
     * data, and finally the staff count and pool size.
     */
    public void loadFromDictionary(HashMap<String, Object> dict, boolean loadSharedData){
        if(dict == null)
            return;

        resetAll();

        // These two counters are zeroed before any building loads; checkIfAdditionalButtonEnabled
        // reads them later.
        AchievementsLogic.sharedLogic().setValue(0, "count_can_pay_buildings");
        AchievementsLogic.sharedLogic().setValue(0, "count_broken_buildings");

        HashMap<String,Object> stateD;
        // State comes from this map's own save only when this map is the first shared map or in
        // guest mode; other maps take it from the first shared map's saved data, which must then
        // exist.
        if (mMapIndex == mSharedMapIndexes[0] || ServiceLocator.getGameService().isGuestMode())
            stateD = (HashMap<String,Object>)dict.get("state");
        else
        {
            HashMap<String,Object> L = ServiceLocator.getGameService().getMapData(mSharedMapIndexes[0]);
            stateD = (HashMap<String,Object>)L.get("state");
        }

        if(stateD != null){
            mState.loadFromDictionary(stateD);
        }

        // Roads are stored as a flat list of x, y pairs: [3, 4, 3, 5] gives cells (3,4) and (3,5).
        // A missing list means no roads.
        ArrayList<Integer> road = (ArrayList<Integer>) dict.get("road");
        if(road == null)
            road = new ArrayList<Integer>();
        int n = road.size();
        for(int i=0;i<n;i+=2){
            int x = road.get(i);
            int y = road.get(i+1);
            _roadManager.addRoadCell(new CellCoord(x, y));
        }

        // Inside this block, buildings is the saved list, which hides the field of the same name;
        // the list must be present in dict.
        if (!loadSharedData || ServiceLocator.getGameService().isGuestMode())
        {
            ArrayList<HashMap<String,Object>> buildings = (ArrayList<HashMap<String,Object>>)dict.get("buildings");
            for(HashMap<String, Object> building : buildings){
                loadBuilding(building);
            }
        }

        // Region unlocks are applied after the buildings are placed, and the zone borders are
        // refreshed whether or not regions were saved.
        ArrayList<Integer> regionsArray = (ArrayList<Integer>) dict.get("regions");
        if (regionsArray != null)
            _regions.load(regionsArray);

        ZoneBorderLayer.updateStatic();

        // In guest mode up to friendCleanAvailableCount buildings that canBeCleaned are picked at
        // random without repeats and given status 7, which click answers with friendCleanBuilding.
        // With 2 allowed and 5 candidates, two different buildings are marked; with 0 allowed,
        // none are.
        if(ServiceLocator.getGameService().isGuestMode()){
            ArrayList<Building> buildingsList = new ArrayList<Building>();
            for(Building b : buildings.objects()){
                if (b.canBeCleaned())
                    buildingsList.add(b);
            }

            int count = ServiceLocator.getGameService().friendCleanAvailableCount();
            while(count > 0 && buildingsList.size() > 0){
                int index = (int)(Math.random() * buildingsList.size());
                Building b = buildingsList.get(index);
                b.setStatus(7);
                buildingsList.remove(index);
                count--;
            }
        } else {

            // Staff data follows the same ownership as state: the first shared map keeps it in its
            // own save and the others read it from that map's data.
            HashMap<String,Object> data;
            if (mMapIndex == mSharedMapIndexes[0])
                data = (HashMap<String,Object>)dict.get("touchStaff");
            else
            {
                HashMap<String,Object> L = ServiceLocator.getGameService().getMapData(mSharedMapIndexes[0]);
                data = (HashMap<String,Object>)L.get("touchStaff");
            }

            mPersonController.load(data);
        }

        // Runs on every load, guest or not, once all buildings are in the grid.
        mPersonController.staffCheckCount();
        checkColorCellCacheSize();
    }

    /**
     * For a map other than the first shared one, reloads state and, outside guest mode, staff from
     * the first map's saved data; on the first map it does nothing.
     */
    public void loadSharedData()
    {
        if (mMapIndex != mSharedMapIndexes[0])
        {
            HashMap<String,Object> L = ServiceLocator.getGameService().getMapData(mSharedMapIndexes[0]);
            HashMap<String,Object> stateD = (HashMap<String,Object>)L.get("state");

            if(stateD != null){
                mState.loadFromDictionary(stateD);
                ZoneBorderLayer.updateStatic();
            }

            if (!ServiceLocator.getGameService().isGuestMode())
            {
                HashMap<String,Object> data = (HashMap<String,Object>)L.get("touchStaff");
                mPersonController.load(data);
            }
        }
    }

    /**
     * Builds the dictionary that loadFromDictionary reads back. Destroyed buildings are left out,
     * roads are flattened to x, y pairs and regions are saved. The first shared map stores state
     * and staff in its own result, while other maps outside guest mode write them into the first
     * map's saved data in place. The region counters are stored as a cloned array, so later
     * counting does not change the saved one.
     */
    public HashMap<String,Object> dictionary() {
        ArrayList<Building> data = buildings.objects();
        ArrayList<HashMap<String, Object>> newData = new ArrayList<HashMap<String, Object>>(data.size());
        for(Building b : data){
            if (b.state() != Building.STATE_DESTROYED)
                newData.add(b.dictionary());
        }

        ArrayList<RoadCell> roadData = _roadManager.allCells();
        ArrayList<Integer> allCells = new ArrayList<Integer>(roadData.size() * 2);
        for(RoadCell rcell : roadData){
            CellCoord cellCoord = rcell.coord();
            allCells.add((int) cellCoord.x);
            allCells.add((int) cellCoord.y);
        }

        HashMap<String,Object> result = new HashMap<String,Object>();
        result.put("buildings", newData);
        result.put("road", allCells);
        result.put("regions", _regions.save());

        if (mMapIndex == mSharedMapIndexes[0])
        {
            result.put("state", mState.dictionary());
            result.put("touchStaff", mPersonController.save());
        }
        else if (!ServiceLocator.getGameService().isGuestMode())
        {
            HashMap<String,Object> L = ServiceLocator.getGameService().getMapData(mSharedMapIndexes[0]);
            L.put("state", mState.dictionary());
            L.put("touchStaff", mPersonController.save());
        }

        result.put("mBuildingsCount", mBuildingsCount.clone());
        return result;
    }

    /**
     * Returns the eligible building with the lowest hitTestCloseness for the point, or null when
     * none scores below Float.MAX_VALUE. In guest mode only buildings clickable in guest mode
     * qualify, and during the tutorial only those clickable in the tutorial. The strict comparison
     * keeps the first building found on a tie.
     */
    @Override
    public Building hitTestBuilding(CGPoint point){
        float minCloseness = Float.MAX_VALUE;
        Building closest = null;
        for(Building obj : buildings.objects()){
            if(ServiceLocator.getGameService().isGuestMode() && !obj.canBeClickedInGuestMode())
                continue;

            if (TutorialController.sharedController().isOver() || obj.canBeClickedInTutor())
            {
                float c = obj.hitTestCloseness(point, true);
                if(c < minCloseness){
                    minCloseness = c;
                    closest = obj;
                }
            }
        }
        return closest;
    }

    /**
     * Finds what a demolition tap hits, in priority order: the closest building, then the first
     * land object whose hitTest passes, then a road cell at the tapped grid cell. For the road
     * lookup the view point is converted to world coordinates and truncated to cell indices.
     */
    @Override
    public MapObject hitTestDestroy(CGPoint _point){
        Building b = hitTestBuilding(_point);
        if(b != null)
            return b;

        for(MapObject obj : landObjects.objects()){
            if(obj.hitTest(_point))
                return obj;
        }

        CGPoint point = CGPoint.zero();
        IsoProjector.viewToWorld(_point, point);
        MapObject obj = objectAt((int)point.x, (int)point.y);
        if(obj != null && obj instanceof RoadCell)
            return obj;

        return null;
    }

    @Override
    public int markedCount(){
        return markedObjects.size();
    }

    /**
     * Toggles obj in the marked list and moves the game service's buy total by its destroy cost:
     * starting from 0, marking an object costing 50 gives 50, and marking it again brings the
     * total back to 0.
     */
    @Override
    public void markObject(MapObject obj){
        int sum = ServiceLocator.getGameService().buy();
        if(markedObjects.indexOf(obj) == -1){
            obj.mark();
            markedObjects.add(obj);
            sum += obj.destroyCost();
        }
        else{
            obj.unmark();
            markedObjects.remove(obj);
            sum -= obj.destroyCost();
        }
        ServiceLocator.getGameService().setBuy(sum);
    }

    /**
     * Clears every mark without touching the buy total; the callers reset that themselves.
     */
    @Override
    public void unmarkAllObjects(){
        for(MapObject obj : markedObjects){
            obj.unmark();
        }
        markedObjects.clear();
    }

    /**
     * Adds up effectiveEnergy for marked buildings whose dictionary energy is positive, ignoring
     * roads, land objects and non-positive values, then asks the map state whether that much
     * energy can be taken away. Two buildings worth 3 and 5 lead to canApplyEnergy(-8); a sum of 0
     * returns true without asking.
     */
    private boolean canRemoveMarkedObjects(){
        int energyCost = 0;

        for(MapObject mObject : markedObjects){
            if (mObject instanceof RoadCell) continue;
            if (mObject.isLandType()) continue;

            Building mBuilding = (Building)mObject;
            if (mBuilding == null) continue;

            int mCost = mBuilding.energyFromDict();
            if (mCost > 0)
            {
                int mE = mBuilding.effectiveEnergy();
                if(mE > 0)
                    energyCost += mE;
            }
        }

        if(energyCost == 0) return true;

        return ServiceLocator.getMapState().canApplyEnergy(-energyCost);
    }


    /**
     * Always searches with path type 3.
     */
    @Override
    public RoadPath buildPathFrom(int startX, int startY, int destX, int destY){
        return pathFinder.findPathFrom(startX, startY, destX, destY, 3);
    }

    /**
     * Starts the batch demolition. Any marked building with enchants brings up a warning, which
     * takes precedence over the confirmation asked for monuments, presents and names containing
     * xmas_tree; with neither, demolition runs at once. Each branch ends by setting the buy total
     * and the placing mode to 0, after demolishing on yes or after unmarking on no.
     */
    @Override
    public void removeAllMarkedObjects(){

        boolean needApprove = false;
        boolean showAlert = false;
        for (MapObject obj : markedObjects) {
            if (obj instanceof Building) {
                Building b = (Building) obj;
                if (       b.isMonument()
                        || b.isPresent()
                        || obj.name().contains("xmas_tree"))
                    needApprove = true;
                if (b.getEnchants().size() > 0)
                    showAlert = true;
            }
        }

        if (showAlert) {
            String title = Game.getStringById(R.string.warningTitleText);
            String text = Game.getStringById(R.string.mass_destroy_building_with_enchant_alert);
            String yes_button_title = Game.getStringById(R.string.buttonYesText);
            String no_button_title = Game.getStringById(R.string.buttonNoText);
            AlertLayer.OnClickListener leftListener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    almostRemoveMarkedObjects();
                    ServiceLocator.getGameService().setBuy(0);
                    MapPlacingLayer.instance().setMode(0);
                }
            };
            AlertLayer.OnClickListener rightListener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    unmarkAllObjects();
                    ServiceLocator.getGameService().setBuy(0);
                    MapPlacingLayer.instance().setMode(0);
                }
            };

            AlertLayer.showAlert(title, text, yes_button_title, leftListener, no_button_title, rightListener);
            return;
        }

        if (needApprove) {
            String title = Game.getStringById(R.string.warningTitleText);
            String text = Game.getStringById(R.string.destroy_decor_confirm);
            String yes_button_title = Game.getStringById(R.string.buttonYesText);
            String no_button_title = Game.getStringById(R.string.buttonNoText);
            AlertLayer.OnClickListener leftListener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    almostRemoveMarkedObjects();
                    ServiceLocator.getGameService().setBuy(0);
                    MapPlacingLayer.instance().setMode(0);
                }
            };
            AlertLayer.OnClickListener rightListener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    unmarkAllObjects();
                    ServiceLocator.getGameService().setBuy(0);
                    MapPlacingLayer.instance().setMode(0);
                }
            };

            AlertLayer.showAlert(title, text, yes_button_title, leftListener, no_button_title, rightListener);
        } else {
            almostRemoveMarkedObjects();
            ServiceLocator.getGameService().setBuy(0);
            MapPlacingLayer.instance().setMode(0);
        }
    }

    /**
     * Returns a new list with every TotemRadiusBuilding moved to the end and the order kept within
     * each group: [totem A, house, totem B, road] becomes [house, road, totem A, totem B].
     */
    private ArrayList<MapObject> sortArrayForTotem(ArrayList<MapObject> mMarkedObjects){
        ArrayList<MapObject> totem = new ArrayList<MapObject>();
        ArrayList<MapObject> sorted =new ArrayList<MapObject>();
        for(MapObject obj:mMarkedObjects){
            if(obj instanceof TotemRadiusBuilding){
                totem.add(obj);
            }else {
                sorted.add(obj);
            }
        }
        ArrayList<MapObject> temp=sorted;
        temp.addAll(totem);
        return temp;
    }

    /**
     * Charges the whole buy total once, then demolishes: roads are removed one at a time, land
     * objects are left in place, and buildings record the paid cost and begin destruction without
     * a second charge. Money is checked first and energy second; either failure shows an alert and
     * unmarks everything. A negative total is treated as a money failure.
     */
    private void almostRemoveMarkedObjects(){
        int price = ServiceLocator.getGameService().buy();

        if(price >= 0 && ServiceLocator.getMapState().canApplyMoney1(-price)){
            // The sorted list replaces markedObjects before the energy check, so the loop below
            // visits totems last.
            markedObjects=sortArrayForTotem(markedObjects);
            if(canRemoveMarkedObjects()){
                // The money is taken before any object is removed.
                ServiceLocator.getMapState().applyMoney1(-price);

                for(MapObject obj : markedObjects){
                    if(obj instanceof RoadCell){
                        ArrayList<RoadCell> roadData = new ArrayList<RoadCell>();
                        roadData.add((RoadCell)obj);
                        _roadManager.removeRoadCells(roadData);
                    }
                    else if (obj.isLandType()) {
                        // land objects are left in place
                    }
                    else {
                        Building building = (Building)obj;
                        building.setDestroyMoneyPayed(building.destroyCost());
                        ServiceLocator.getMap().getController().destroyBuildingBeganWithoutCharge(building);
                        obj.unmark();
                    }
                }
                markedObjects.clear();
            }
            else{AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
                    CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughEnergyAfterDemolition),
                    CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
                unmarkAllObjects();
            }
        }
        else{
            String demolition_txt = CCDirector.sharedDirector().getActivity().getString(R.string.actionDestroyHint);
            String bad_balance_txt = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
            String close_txt = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);

            AlertLayer.showAlert(demolition_txt, bad_balance_txt,
                    CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText), new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            PurchaseWindow.showWithDollars();
                        }
                    }, close_txt, null);
            unmarkAllObjects();
        }
    }

    /**
     * Uniform random pick among buildings with entries, or null when there are none.
     */
    public Building randomBuildingWithEntries(){
        ArrayList<Building> buildings = mRealBuildingsWithEntries.objects();
        if(buildings != null && buildings.size() > 0){
            int size = buildings.size();
            return buildings.get((int)(Math.random() * size));
        }

        return null;
    }

    /**
     * Picks a random non-plant building and returns it if it has entries. With tries starting at
     * 3, the do-while makes at most four picks; it returns null when none of them had entries or
     * there are no buildings.
     */
    public Building randomBuilding(){
        ArrayList<Building> buildings = mRealBuildings.objects();
        int n = buildings.size();

        if(n > 0){
            int tries = 3;
            do {
                Building building = buildings.get((int)(Math.random() * n));
                if(building.entries() != null && building.entries().size() > 0){
                    return building;
                }
            } while(tries-- > 0);
        }
        return null;
    }

    /**
     * Free, unlocked cells of region type 2 or 3 are the candidates by default.
     */
    public CellCoord randomBeachCoord(){
        return randomBeachCoord(false);
    }

    /**
     * Scans the whole grid for empty cells of region type 2 or 3, optionally ignoring region
     * locks, and returns one of them at random, or null when there are none. Regions come from the
     * ServiceLocator's region service, not from this map's _regions field.
     */
    public CellCoord randomBeachCoord(boolean ignoreRegions){
        ArrayList<CellCoord> coords = new ArrayList<CellCoord>(300);

        RegionService rs = ServiceLocator.getRegions();

        for (int i = 0; i < width; ++i)
            for (int j = 0; j < height; ++j) {
                if (objectAt(i, j) == null) {
                    char regionTag = rs.regionAt(i, j);
                    if (!ignoreRegions && !rs.regionIsUnlocked(regionTag))
                        continue;

                    int regionType = rs.regionTypeAt(i, j);
                    if (regionType == 2 || regionType == 3)
                        coords.add(new CellCoord(i, j));
                }
            }

        int count = coords.size();
        if (count > 0)
            return coords.get((int)(Math.random() * count));

        return null;
    }

    /**
     * Tries every pair of entries, iterating from's entries first, in list order and returns the
     * first path found; both buildings need non-null entries.
     */
    public RoadPath findPathFrom(Building from, Building to, int path_type){
        ArrayList<CellCoord> entries1 = from.entries();
        CellCoord c1 = from.coord();

        ArrayList<CellCoord> entries2 = to.entries();
        CellCoord c2 = to.coord();

        for(CellCoord e1 : entries1){
            for(CellCoord e2 : entries2){
                RoadPath path = pathFinder.findPathFrom(e1.x + c1.x, e1.y + c1.y, e2.x + c2.x, e2.y + c2.y, path_type);
                if(path != null)
                    return path;
            }
        }
        return null;
    }

    /**
     * Starts from the cell given by truncating point's coordinates and tries the target's entries
     * in order.
     */
    public RoadPath findPathFrom(CGPoint point, Building to, int path_type){
        ArrayList<CellCoord> entries = to.entries();
        CellCoord c = to.coord();

        for(CellCoord e : entries){
            RoadPath path = pathFinder.findPathFrom((int)point.x, (int)point.y, e.x + c.x, e.y + c.y, path_type);
            if(path != null)
                return path;
        }
        return null;
    }

    /**
     * Tourists head for the admin building unless it is missing or broken, in which case a random
     * building with entries is used. Path type 1 is tried first and type 2 only when 1 finds
     * nothing; homePoint must already be set by touristsUnload.
     */
    public RoadPath pathForTourist(){
        Building building = _admin;
        if(building == null || building.state() == Building.STATE_BROKEN){
            building = randomBuildingWithEntries();
        }

        if(building != null){
            RoadPath path = findPathFrom(homePoint, building, 1);
            if(path == null){
                path = findPathFrom(homePoint, building, 2);
            }

            return path;
        }
        return null;
    }

    @Override
    public RoadPath findPathFromCoord(int x1, int y1, int x2, int y2, int path_type){
        return findPathFromCoord(x1, y1, x2, y2, path_type, false);
    }

    public RoadPath findPathFromCoord(int x1, int y1, int x2, int y2, int path_type, boolean allow_blocked){
        return pathFinder.findPathFrom(x1, y1, x2, y2, path_type, allow_blocked);
    }

    /**
     * Returns the first path to one of the building's entries that has more than one coordinate,
     * so a start already on the entry does not count; null when entries is null or no path
     * qualifies.
     */
    public RoadPath findPathFromCoord(int x, int y, Building building, int path_type){
        ArrayList<CellCoord> entries = building.entries();
        CellCoord c = building.coord();
        if(entries == null)
            return null;
        int n = entries.size();
        for(int i=0;i<n;i++){
            CellCoord e = entries.get(i);
            RoadPath path = pathFinder.findPathFrom(x, y, e.x + c.x, e.y + c.y, path_type);
            if(path != null && path.getCoords().size() > 1){
                return path;
            }
        }
        return null;
    }

    /**
     * Hands back the path finder's result as it is, null included.
     */
    public RoadPath findPathFromCoordtoCoord(int x, int y, int x1, int y1, int path_type){
        RoadPath path = pathFinder.findPathFrom(x, y, x1, y1, path_type);
        if(path != null){
            return path;
        }
        return null;
    }

    public RoadPath findRandomRoadPathFromCoord(int x, int y, int path_type){
        return findRandomRoadPathFromCoord(x, y, path_type, 3);
    }

    /**
     * Tries up to try_count random buildings with entries and returns the first path found; an
     * attempt counts even when no building was available. A try_count of 0 or less returns null at
     * once.
     */
    public RoadPath findRandomRoadPathFromCoord(int x, int y, int path_type, int try_count){
        if(try_count > 0){
            RoadPath path = null;
            do{
                Building building = randomBuildingWithEntries();
                if(building != null){
                    path = findPathFromCoord(x, y, building, path_type);
                }
                try_count--;
            }while(path == null && try_count > 0);

            return path;
        }else{
            return null;
        }
    }

    public int touristCount() {
        return mPersonController.getTouristCount();
    }

    /**
     * Runs once per second after touristsUnload. Each call spawns one tourist at homePoint and
     * gives it a path, or removes it again when no path exists; once the tourist count reaches the
     * maximum the schedule stops itself. With a maximum of 5 and 2 tourists present, spawning
     * stops after at least three more calls.
     */
    public void unload(float dt){
        if (mPersonController.getTouristCount() >= mPersonController.getMaxTouristCount())
        {
            CCScheduler.sharedScheduler().unschedule("unload", this);
            return;
        }

        ServiceLocator.getGameService().getCurrentMapIndex();

        Tourist tourist = mPersonController.touristCreate(false, homePoint);
        RoadPath path = pathForTourist();
        if(path == null){
            mPersonController.touristRemove(tourist);
        }else{
            tourist.setPath(path);
        }
    }

    /**
     * Sets the spawn point and runs unload on a 1-second interval; unload and resetAll stop it.
     */
    public void touristsUnload(CGPoint point){
        homePoint = point;
        CCScheduler.sharedScheduler().schedule("unload", this, 1.0f, false);
    }

    public void touristsGoHome() {
        mPersonController.touristsGoHome();
    }

    /**
     * Once-per-second tick: updates every building, removes those that ask to be removed, updates
     * secondary objects and adds the elapsed time to online-time achievements. Outside guest mode
     * it also handles the panels, autosave, people, buffs, bosses, expeditions, contracts and the
     * shop, and it ends by checking the special water chest timers.
     */
    public void updatePerSecond(float dt){
        ArrayList<Building> arr = buildings.objects();
        ArrayList<Building> toRemove = null;
        int size = arr.size();
        for(int i=0;i<size;i++){
            Building object = arr.get(i);
            object.update();

            // Removal waits until after the loop, so the list being walked does not change during
            // the walk.
            if (object.shouldBeRemoved())
            {
                if (toRemove == null)
                    toRemove = new ArrayList<Building>(2);
                toRemove.add(object);
            }
        }

        if (toRemove != null)
            for (Building object : toRemove)
                removeObject(object);

        // size() is read on every pass, so objects added during this loop are updated in the same
        // tick.
        for(int i=0;i<secondaries.size();i++){
            secondaries.get(i).updatePerSecond();
        }

        int eventLevel = ServiceLocator.getProfileState().getLevel();
        if(eventLevel != prevLevel){
            onlineLevel = "summ_online_time_level" + eventLevel;
            prevLevel = eventLevel;
        }
        // dt is in seconds and these counters take milliseconds: a tick of 1.0 adds 1000 to each
        // of the three keys.
        AchievementsLogic.sharedLogic().addValue((int)(dt * 1000), onlineLevel);
        AchievementsLogic.sharedLogic().addValue((int)(dt*1000), "summ_online_time");
        AchievementsLogic.sharedLogic().addValue((int)(dt*1000), "summ_online_time_"+String.valueOf(mMapIndex + 1));

        if (!ServiceLocator.getGameService().isGuestMode()) {
            checkIfAdditionalButtonEnabled();

            // The autosave runs once more than 300 seconds have built up and the placing layer is
            // in mode 0; while another mode is active the time keeps adding up, so the save
            // happens on the first tick back in mode 0.
            lastAutoSave += dt;
            if (lastAutoSave > (5 * 60)) {
                if (MapPlacingLayer.instance().mode() == 0) {
                    lastAutoSave = 0;
                    ServiceLocator.getGameService().saveGame();
                    ServiceLocator.getGameService().uploadMicroSave();
                    ServiceLocator.getGameService().checkNeedUploadSave();

                    // A failure while requesting the Facebook app user id is caught and printed,
                    // so it does not interrupt the rest of the tick.
                    try {
                        if (ServiceLocator.getProfileState().getFacebookAppUserID() == null){
                            Facebook3.requestFacebookAppUserID(Facebook3.getApplicationId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            mPersonController.updatePerSecond();

            ServiceLocator.getProfileState().getBuffsManager().update();
            ServiceLocator.getProfileState().getBossManager().update();
            ServiceLocator.getExpeditionManager().update();
            ServiceLocator.getContractsManager().update();
            ServiceLocator.getTalerShopService().updateContent();
        }

        // mTime is the seconds left until the special chest is removed, and mHaveChest tells
        // whether its appear time has passed. When the chest is showing and has between 1 and 7200
        // seconds left, the waterChest2ndPart event is activated to end with the chest, unless it
        // is already active.
        mTime = ServiceLocator.getGameService().getChestsManager().getSpecChestRemoveTime() - System.currentTimeMillis()/1000;
        mHaveChest = System.currentTimeMillis()/1000 >= ServiceLocator.getGameService().getChestsManager().getSpecChestAppearTime();

        if(mTime>0 && mHaveChest && mTime <= 7200){
            if (ServiceLocator.getEvents().getActiveEventByType("waterChest2ndPart") != null)
                return;

            ServiceLocator.getEvents().activateEvent(9999, "waterChest2ndPart", System.currentTimeMillis()/1000 + mTime, 1000, true, "events/event_waterChest.png", null);
        }

    }

    /**
     * Shows the collect-all panel when at least 10 buildings have a positive maxCash outside the
     * building state and more than half of them can be paid: 7 payable of 12 gives 0.58 and shows
     * it, 6 of 12 gives exactly 0.5 and hides it. The repair-all panel appears only with more than
     * 3 broken buildings and collect-all hidden. Both panels also need orientation 2.
     */
    public void checkIfAdditionalButtonEnabled()
    {
        int cansPay = (int)AchievementsLogic.sharedLogic().valueForCounter("count_can_pay_buildings");
        int brokenBuildings = (int)AchievementsLogic.sharedLogic().valueForCounter("count_broken_buildings");

        int totalCash = 0;

        // Counts buildings from the ServiceLocator's map, not from this instance's collection.
        for(Building building : ServiceLocator.getMap().getBuildings().objects()){
            if (building.maxCash() > 0 && building.state() != Building.STATE_BUILDING)
                ++totalCash;
        }

        boolean enableCollectAll = false;
        if (totalCash >= 10)
            enableCollectAll = (float)cansPay / (float)totalCash > 0.5f;

        if (enableCollectAll && WindowsManager.orientation() == 2)
            MainScene.instance().getMainPanel().showCollectAllPanel();
        else
            MainScene.instance().getMainPanel().hideCollectAllPanel();

        if(brokenBuildings > 3 && WindowsManager.orientation() == 2)
        {
            if (enableCollectAll)
                MainScene.instance().getMainPanel().hideRepairAllPanel();
            else
                MainScene.instance().getMainPanel().showRepairAllPanel();
        }
        else
            MainScene.instance().getMainPanel().hideRepairAllPanel();
    }

    public void increaseUpdateCount(){
        mUpdateCount++;
    }

    /**
     * Keeps the count at 1 or more.
     */
    public void decreaseUpdateCount(){
        if(mUpdateCount > 1){
            mUpdateCount--;
        }
    }

    /**
     * Per-frame update of secondary objects and people; size is read once, so objects added during
     * the loop wait for the next frame.
     */
    public void update(float dt) {
        int size = secondaries.size();
        for(int i=0;i<size;i++){
            secondaries.get(i).update(dt);
        }

        mPersonController.update(dt);
    }

    public void onResume() {
        mPersonController.resetStaffAddTime();
    }

    /**
     * Returns a random entry cell of the admin building in map coordinates, falling back to a
     * random building with entries when the admin is missing or broken, and null when neither
     * exists.
     */
    public CellCoord adminEntry(){
        Building building = _admin;
        if(building == null || building.state() == Building.STATE_BROKEN){
            building = randomBuildingWithEntries();
        }

        if(building == null)
            return null;

        CellCoord buildingCoord = building.coord();
        ArrayList<CellCoord> entries = building.entries();
        int size = entries.size();
        CellCoord entry = entries.get((int)(Math.random() * size));
        return new CellCoord(buildingCoord.x + entry.x, buildingCoord.y + entry.y);
    }

    /**
     * Rebuilds each building's symbol for the new detail level, then when high detail is reported
     * checks the staff count, and otherwise removes all staff and tourists.
     */
    public void onNotifyDetailChanged(){
        for(Building b : buildings.objects()){
            b.rebuildSymbol();
        }

        boolean hide = ServiceLocator.getGraphicsService().isHiDetailed();

        if(hide){
            mPersonController.staffCheckCount();
        }
        else{
            mPersonController.staffRemoveAll();
            mPersonController.touristRemoveAll();
        }
    }

    /**
     * Places count random plants one by one: each draws random cells until one is of region type
     * 1, not a tutorial point and empty in the grid, then adds a random plant type there in the
     * working state. At least one such cell must exist, since the inner loop ends only on success.
     */
    public void randomSetupPlants(int count){
        ArrayList<String> plantTypes = new ArrayList<String>(ServiceLocator.getMapObjectInfo().getAllPlants());
        int n = plantTypes.size();

        RegionService rs = ServiceLocator.getRegions();
        for(int i=0;i<count;i++){
            do {
                int x = (int)(Math.random() * width);
                int y = (int)(Math.random() * height);
                if(rs.regionTypeAt(x, y) == 1 && !TutorialController.sharedController().isTutorPoint(x, y) && objectAt(x, y) == null){
                    int index = (int)(Math.random() * n);

                    addBuilding(plantTypes.get(index), x, y).setState(Building.STATE_WORKING);
                    break;
                }
            }while(true);
        }
    }

    public void onNotifyTutorialStepChanged(int step){
    }

    @Override
    public Map getGraphicsMap(){
        return graphicsMap;
    }

    /**
     * Hit-tests buildings and keeps the result in selection for the click call that follows;
     * selection is cleared first, so a miss leaves nothing selected.
     */
    @Override
    public boolean isClicked(CGPoint point) {
        selection = null;
        Building building_result = hitTestBuilding(point);
        if (building_result != null) {
            selection = building_result;
            return true;
        }
        return  false;
    }

    /**
     * Acts on the building stored by isClicked, and does nothing when there is none. In guest mode
     * a status 7 building is cleaned for the friend and reset to status 0, and any other gets
     * onClick. Otherwise a completed contract gets onClick, a payable building is paid, and the
     * rest show info or start relocation depending on the placing mode.
     */
    @Override
    public void click() {
        MapController controller = ServiceLocator.getMap().getController();
        // Placing modes 3 and 5, and mode 4 checked below, keep the info window and relocation
        // from opening.
        boolean isAllowed = MapPlacingLayer.instance().mode() == 3 || MapPlacingLayer.instance().mode() == 5;
        if(selection != null) {
            boolean isComplete = selection.isContract() && ((ContractBuilding)selection).haveCompleteContract();
            if (ServiceLocator.getGameService().isGuestMode()) {
                if (selection.status() == 7) {
                    ServiceLocator.getMap().getController().friendCleanBuilding(selection);
                    selection.setStatus(0);
                } else {
                    selection.onClick();
                }
            } else {
                if (isComplete) {
                    selection.onClick();
                } else {
                    if (!controller.canPayBuilding(selection)) {

                        if(selection.needShowInfo()){
                            if (!isAllowed && MapPlacingLayer.instance().mode() != 4)
                            {
                                // Plants, monuments and presents start relocation with a click
                                // sound instead of opening the building window.
                                if (selection.isPlant() || selection.isMonument() || selection.isPresent()) {
                                    SoundSystem.playSound(R.raw.mouse_click);
                                    controller.relocateBuildingBegan(selection);
                                }
                                else
                                    BuildingWindowNew.showWithBuilding(selection);
                            }
                        } else {
                            selection.onClick();
                        }

                    } else {
                        controller.payBuilding(selection);
                        // During the tutorial, paying advances from step 6, and at step 7 removes
                        // the arrow before advancing; other steps are left alone.
                        if (!TutorialController.sharedController().isOver()) {
                            int step = TutorialController.sharedController().currentStep();
                            if (step == 6)
                                TutorialController.sharedController().nextStep();
                            else if (step == 7) {
                                removeArrow();
                                TutorialController.sharedController().nextStep();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public PersonController getPersonController() {
        return mPersonController;
    }

    /**
     * Breaks every building with a positive maxCash; buildings without cash are left as they are.
     */
    @Override
    public void breakAllBuildings()
    {
        for(Building building : buildings.objects()){
            if (building.maxCash() > 0)
                building.setState(Building.STATE_BROKEN);
        }
    }

    @Override
    public TotemSystem getTotemSystem() {
        return mTotemSystem;
    }

    /**
     * Chosen by the game service's current map index, not this map's own index: 0 gives admin, 1
     * gives admin2, 2 gives pier_3 and any other index gives null.
     */
    public Building getDefaultDropBuilding() {
        Building building = null;
        switch (ServiceLocator.getGameService().getCurrentMapIndex()) {
            case 0: {
                building = getBuildings().get("admin");
                break;
            }
            case 1: {
                building = getBuildings().get("admin2");
                break;
            }
            case 2: {
                building = getBuildings().get("pier_3");
            }
        }
        return building;
    }

    /**
     * Returns true for every level, so addObject never refuses a building in this class.
     */
    @Override
    public boolean canAddBuilding(int level) {
        return true;
    }
}
