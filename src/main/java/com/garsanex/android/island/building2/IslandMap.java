/*
 * Keeps the island's building grid and everything layered on it: which object covers each cell,
 * the lists and per-footprint counts of buildings, road-aware placement checks and highlights,
 * demolition selection, reward pop-ups, visitor pathing, and save/load of one slot. removeTile and
 * lockTile are the only methods that write the cell grid and the lists together, so every
 * placement and removal goes through them. loadState rebuilds the map from a save map, saveState
 * writes the same keys back, and the state and touchStaff entries go to the first visible slot's
 * data whenever another slot is current. The per-frame methods update, updateEntities and
 * updateHud drive timers, online-time counters, auto-sync and HUD warnings, and release detaches
 * the event listeners and clears the map.
 */
package com.garsanex.android.island.building2;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.IsoUtils;
import com.garsanex.android.island.CompositeLabel;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.PathFinder;
import com.garsanex.android.island.Road;
import com.garsanex.android.island.RoadManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.WanderTask;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.MapBorderLayer;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.building.ContractBuilding;
import com.garsanex.android.island.building.PearlCaravanBuilding;
import com.garsanex.android.island.building.TotemAreas;
import com.garsanex.android.island.npc.totem.BuildingEffects;
import com.garsanex.android.island.services.GridState;
import com.garsanex.android.island.services.MapController;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.render.DisplaySettings;
import com.garsanex.android.island.FlyingRewardNode;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.CellIndicator;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.player.EnergyState;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.d_2;

public class IslandMap implements Hittable, MapController {
    /**
     * Two extra cells that indexOfTile always rejects, next to the 2x2 block in reservedPositions;
     * they are set in the static block at the end of the class.
     */
    public static final ShortPoint exclusionPointA;
    public static final ShortPoint exclusionPointB;
    /**
     * The four cells of the 2x2 block at columns 37..38 and rows 66..67, filled by
     * initReservedPositions; indexOfTile rejects the same block by a literal coordinate check
     * rather than by reading this list.
     */
    public ArrayList<ShortPoint> reservedPositions = new ArrayList<>();
    private static int[] neighborDx;
    private static int[] neighborDy;
    /**
     * Static, so the 300-second sync interval in update runs on one clock shared by every map
     * instance, and it survives a map being rebuilt.
     */
    private static float autoSaveTimer;
    /**
     * Starts at -1 in the static block, which never equals a real level, so the first update call
     * always builds onlineTimeKey before it is used.
     */
    private static int lastLevel;
    private static String onlineTimeKey;
    private int gridWidth;
    private int gridHeight;
    /**
     * Grid indexed [x][y]; every cell that a tile covers holds a reference to that tile, so a
     * size-3 building appears in nine cells.
     */
    private IslandObject[][] cells;
    private BuildingActions buildingManager;
    private ObjectList<IslandObject> allBuildings;
    /**
     * Non-flippable tiles; flippable tiles go to allBuildings instead, chosen by isFlippable in
     * removeTile and lockTile.
     */
    private ObjectList<Building> buildings;
    /**
     * Every non-plant building that passed isTypeAllowed, kept in step with buildingCounts.
     */
    private ObjectList<Building> countedBuildings;
    /**
     * Non-plant buildings with a non-empty getCells list; this is the pool that random visitor
     * targets and spawn points are drawn from.
     */
    private ObjectList<Building> extendedBuildings;
    private NpcFactory defaultFactory;
    boolean visible;
    ArrayList<CellIndicator> cellPool;
    RoadManager roads;
    private ItemListHolder itemListHolder;
    private EnergyState stateStore;
    private int currentSlot;
    private PersonController staffController;
    private HashMap<String, NpcFactory> buildingFactories;
    private ArrayList<Updatable> updatables;
    /**
     * One counter per footprint value, indexed by getFootprint, so a counted building's footprint
     * must be 0 to 4 or the increment throws.
     */
    private int[] buildingCounts;
    private PathFinder pathFinder;
    private EventListener[] commandListeners;
    Building focusBuilding;
    /**
     * Overlays currently shown by selectObject; null when nothing is highlighted, and updateMap
     * returns them to cellPool.
     */
    ArrayList<CellIndicator> highlights;
    /**
     * Objects marked for demolition by unlockTile, in selection order until demolishAffordable
     * reorders them.
     */
    ArrayList<IslandObject> selectedItems;
    private int[] slotIds;
    float zoomScale;
    private MapTouchLayer scene;
    private int spareIndex;
    private long waterChestRemaining = 0L;
    private boolean waterChestActive;
    private Building selectedBuilding;
    /**
     * Origin for the next visitor; scheduleUnload stores it and unload and findPathToBuilding read
     * it.
     */
    private org.cocos2d.m.d pendingPosition;
    private BuildingEffects specialBuildingHandler;

    public ArrayList<ShortPoint> getReservedPositions() {
        return reservedPositions;
    }

    public void setFocusBuilding(final Building focusBuilding) {
        this.focusBuilding = focusBuilding;
    }

    public Building getFocusBuilding() {
        return this.focusBuilding;
    }

    /**
     * The four points added here are the same cells that indexOfTile refuses with its hard-coded
     * check on 37/38 and 66/67.
     */
    private void initReservedPositions() {
        ShortPoint tmp = new ShortPoint(37, 66);
        reservedPositions.add(tmp);
        tmp = new ShortPoint(37, 67);
        reservedPositions.add(tmp);
        tmp = new ShortPoint(38, 66);
        reservedPositions.add(tmp);
        tmp = new ShortPoint(38, 67);
        reservedPositions.add(tmp);
    }

    /**
     * Order matters: listeners come off the bus first so no event reaches a half-cleared map, each
     * updatable gets updateFrame before the list is emptied, and resetMap2 then wipes the grid and
     * lists.
     */
    public void release() {
        final EventBus bus = EventBus.getInstance();
        for (int i = 0; i < this.commandListeners.length; ++i) {
            bus.removeListener(this.commandListeners[i]);
        }
        for (final Updatable u : this.updatables) {
            u.updateFrame();
        }
        this.updatables.clear();
        this.resetMap2();
    }

    public void addUpdatable(final Updatable u) {
        this.updatables.add(u);
    }

    public void removeUpdatable(final Updatable u) {
        this.updatables.remove(u);
    }

    @Override
    public ArrayList<Updatable> getLayers() {
        return this.updatables;
    }

    @Override
    public PathFinder getRenderer() {
        return this.pathFinder;
    }

    /**
     * pw and ph size the cell grid and bound every coordinate check; visibleSlots is the list of
     * slot ids, whose first entry owns the shared state and touchStaff data used by loadState,
     * saveState and restoreSlotState.
     */
    public IslandMap(final int pw, final int ph, final EnergyState eState, final ItemListHolder ilh, final MapTouchLayer gv, final int currentSlot, final int[] visibleSlots) {
        this.spareIndex = 1;
        final EventBus bus = EventBus.getInstance();
        this.buildingCounts = new int[5];
        this.updatables = new ArrayList<>();
        this.zoomScale = DisplaySettings.getScaleFactor();
        this.gridWidth = pw;
        this.gridHeight = ph;
        this.scene = gv;
        this.itemListHolder = ilh;
        this.stateStore = eState;
        this.initReservedPositions();
        this.currentSlot = currentSlot;
        this.slotIds = visibleSlots;
        this.cells = (IslandObject[][]) Array.newInstance(IslandObject.class, new int[]{pw, ph});
        this.buildingManager = new BuildingActions(this, eState);
        this.allBuildings = new ObjectList<>();
        this.buildings = new ObjectList<>();
        this.countedBuildings = new ObjectList<>();
        this.extendedBuildings = new ObjectList<>();
        this.selectedItems = new ArrayList<>(10);
        this.buildingFactories = new HashMap<>();
        // Fallback used by getObjectByName when neither the kind nor the building info's factory
        // tag names a registered factory.
        this.defaultFactory = new NpcFactory() {
            @Override
            public Building createNpc(final IslandMap map, final String kind) {
                return new Building(map, kind);
            }
        };
        // These keys are matched against the factory tag in a building's info, so a kind whose
        // info says e.g. contractBuildingsFactory is built by ElementFactoryImpl.
        this.buildingFactories.put("limitedBuildingsFactory", new AttemptCounterFactory());
        this.buildingFactories.put("contractBuildingsFactory", new ElementFactoryImpl());
        this.buildingFactories.put("totemRadiusFactory", new NpcFactoryImpl());
        this.pathFinder = new PathFinder(this);
        this.visible = true;
        this.cellPool = new ArrayList<>(100);
        this.roads = new RoadManager(this);
        // Five slots, of which the three below are filled and registered.
        this.commandListeners = new EventListener[5];
        // Each listener calls back into this map through IslandMap.this, so the map stays
        // reachable from the bus until release removes them.
        this.commandListeners[0] = new EventListener("ActionToggleVisibility") {
            @Override
            public void onEvent(final Object context, final Object data) {
                IslandMap.this.toggleVisibility();
            }
        };
        bus.addListener(this.commandListeners[0]);
        // Detail changes re-run refreshBuildings, which reloads every building layout and fixes
        // the staff.
        this.commandListeners[1] = new EventListener("NotifyDetailChanged") {
            @Override
            public void onEvent(final Object context, final Object data) {
                IslandMap.this.refreshBuildings();
            }
        };
        bus.addListener(this.commandListeners[1]);
        this.commandListeners[2] = new EventListener("NotifyTutorialStepChanged") {
            @Override
            public void onEvent(final Object context, final Object data) {

            }
        };
        bus.addListener(this.commandListeners[2]);
        this.staffController = new PersonController(gv, this);
        this.specialBuildingHandler = new BuildingEffects(this);
    }

    public int getGridWidth() {
        return this.gridWidth;
    }

    public int getGridHeight() {
        return this.gridHeight;
    }

    @Override
    public RoadManager getPathFinder() {
        return this.roads;
    }

    @Override
    public boolean isLoaded() {
        return this.visible;
    }

    public int[] getSlotIds() {
        return this.slotIds;
    }

    @Override
    public int getTileCount() {
        return this.currentSlot;
    }

    public ArrayList<Building> getBuildings() {
        return this.buildings.getObjects();
    }

    public boolean isTypeAllowed(final int type) {
        return true;
    }

    /**
     * Sums every per-footprint counter; with counts {2,0,3,0,1} the result is 6.
     */
    public int getTotalBuildingCount() {
        int total = 0;
        for (int i = 0; i < this.buildingCounts.length; ++i) {
            total = total + this.buildingCounts[i];
        }
        return total;
    }

    /**
     * Despite its name this registers a tile: it updates the counters and lists and then writes
     * the tile into every cell of its size x size square. For example, a size-2 tile at (5,7)
     * fills (5,7), (5,8), (6,7) and (6,8). The square is not bounds-checked, so callers must place
     * it inside the grid first, and placing over an occupied cell overwrites that reference.
     */
    @Override
    public void removeTile(final IslandObject tile) {
        // The list is picked by isFlippable, so the same object must report the same value again
        // when lockTile removes it.
        final ObjectList<IslandObject> list = tile.isFlippable() ? this.allBuildings : (ObjectList) this.buildings;
        if (tile instanceof Building) {
            final Building b = (Building) tile;
            if (!b.isPlant()) {
                final int ft = b.getFootprint();
                // isTypeAllowed always returns true, so this early return is never taken and every
                // non-plant building is counted.
                if (!this.isTypeAllowed(ft)) {
                    return;
                }
                final int[] buildingCounts = this.buildingCounts;
                final int n = ft;
                buildingCounts[n]++;
                this.countedBuildings.add(b);
                if (b.getCells() != null && b.getCells().size() > 0) {
                    this.extendedBuildings.add(b);
                }
                // Achievement counters are only written when the controller is not dirty; the key
                // includes the 1-based slot, e.g. slot 0 gives count_buildings_now_1.
                if (!ServiceLocator.getGameController().isDirty()) {
                    AchievementManager.getInstance().setCounter(this.getTotalBuildingCount(), "count_buildings_now_" + (this.currentSlot + 1));
                }
                // update tile Layer
                if (b.isTotem() && b instanceof TotemAreas) {
                    this.specialBuildingHandler.addBuilding((TotemAreas) b);
                }
            }
        }
        list.add(tile);
        final ShortPoint pos = tile.getGridPosition();
        final int size = tile.getSize();
        for (int x = pos.x; x < pos.x + size; ++x) {
            for (int y = pos.y; y < pos.y + size; ++y) {
                this.cells[x][y] = tile;
            }
        }
    }

    /**
     * Opposite of removeTile: takes the tile out of its list, undoes the counters and totem
     * tracking, and clears every cell of its square. A flippable tile also removes the last staff
     * member.
     */
    @Override
    public void lockTile(final IslandObject tile) {
        if (tile.isFlippable()) {
            this.staffController.removeLastStaff();
        }
        (tile.isFlippable() ? this.allBuildings : (ObjectList) this.buildings).remove(tile);
        if (tile instanceof Building) {
            final Building b = (Building) tile;
            if (!b.isPlant()) {
                final int ft = b.getFootprint();
                final int[] buildingCounts = this.buildingCounts;
                final int n = ft;
                --buildingCounts[n];
                this.countedBuildings.remove(b);
                if (b.getCells() != null && b.getCells().size() > 0) {
                    this.extendedBuildings.remove(b);
                }
                if (!ServiceLocator.getGameController().isDirty()) {
                    // Unlike removeTile, which writes the total, this writes the counter for this
                    // footprint alone.
                    AchievementManager.getInstance().setCounter(this.buildingCounts[ft], "count_buildings_now_" + (this.currentSlot + 1));
                }
                if (this.currentSlot == 1) {
                    Log.v(this.getClass().getSimpleName(), String.valueOf(this.buildingCounts[ft]));
                }
                if (b.isTotem() && b instanceof TotemAreas) {
                    this.specialBuildingHandler.removeBuilding((TotemAreas) b);
                }
            }
        }
        final ShortPoint pos = tile.getGridPosition();
        final int size = tile.getSize();
        for (int x = pos.x; x < pos.x + size; ++x) {
            for (int y = pos.y; y < pos.y + size; ++y) {
                this.cells[x][y] = null;
            }
        }
    }

    public IslandObject getBuildingAt(final ShortPoint pos) {
        return this.getTileAt(pos.x, pos.y);
    }

    /**
     * Coordinates outside the grid give null rather than throwing, so callers can probe neighbours
     * freely.
     */
    @Override
    public IslandObject getTileAt(final int x, final int y) {
        if (x >= 0 && y >= 0 && x < this.gridWidth && y < this.gridHeight) {
            return this.cells[x][y];
        }
        return null;
    }

    /**
     * Tests whether a size x size square at (x, y) can take a new object. The square must end
     * below gridWidth and gridHeight, so x + size must be smaller than gridWidth. Each cell must
     * also be open, be empty in the grid, and have a terrain type whose bit is set in mask. For
     * example, type 2 maps to bit 2, so with mask 3 the cell passes, and with mask 4 it fails.
     */
    public boolean canPlaceAt(final int x, final int y, final int size, final int mask) {
        if (x < 0 || y < 0 || x + size >= this.gridWidth || y + size >= this.gridHeight) {
            return false;
        }
        final ItemListHolder m = this.itemListHolder;
        for (int xx = 0; xx < size; ++xx) {
            for (int yy = 0; yy < size; ++yy) {
                final char cell = m.getCell(x + xx, y + yy);
                final int type = m.getCellType(cell);
                int regionFlags = 0;
                // Terrain types 1, 2 and 3 become bits 1, 2 and 4; any other type leaves 0, and 0
                // & mask is always 0, so such cells never pass.
                switch (type) {
                    case 1: {
                        regionFlags = 1;
                        break;
                    }
                    case 2: {
                        regionFlags = 2;
                        break;
                    }
                    case 3: {
                        regionFlags = 4;
                        break;
                    }
                }
                if ((regionFlags & mask) == 0x0 || !m.isCellOpen(cell) || this.cells[x + xx][y + yy] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isRoadAt(final int x, final int y) {
        final IslandObject obj = this.getTileAt(x, y);
        return obj != null && obj instanceof Road;
    }

    @Override
    public int indexOfTile(final IslandObject tile, final boolean exact) {
        final ShortPoint pos = tile.getGridPosition();
        if ((pos.x == 37 || pos.x == 38) && (pos.y == 66 || pos.y == 67)) {
            return 0;
        }
        if ((pos.x == IslandMap.exclusionPointA.x && pos.y == IslandMap.exclusionPointA.y) || (pos.x == IslandMap.exclusionPointB.x && pos.y == IslandMap.exclusionPointB.y)) {
            return 0;
        }
        final int size = tile.getSize();
        // The tile's footprint doubles as the terrain mask, so terrain rules follow the building's
        // footprint value.
        if (this.canPlaceAt(pos.x, pos.y, size, tile.getFootprint())) {
            // Cell offsets are relative to the tile's grid position; an offset (1,0) on a tile at
            // (10,4) tests the road at (11,4).
            final ArrayList<ShortPoint> footprint = ((Building) tile).getCells();
            if (footprint == null || footprint.size() <= 0) {
                return 1;
            }
            for (final ShortPoint cell : footprint) {
                if (this.roads.isRoadAt(cell.x + pos.x, cell.y + pos.y)) {
                    return 1;
                }
            }
            if (exact) {
                // same check with the footprint offsets swapped
                for (final ShortPoint cell : footprint) {
                    if (this.roads.isRoadAt(cell.y + pos.x, cell.x + pos.y)) {
                        return 2;
                    }
                }
                return 3;
            }
            return 3;
        }
        return 0;
    }

    @Override
    public void removeObject(final Building obj) {
        this.removeTile(obj);
    }

    @Override
    public void redraw() {
        final org.cocos2d.h.f tutorialNode = TutorialManager.getInstance().getTutorialNode();
        if (tutorialNode != null) {
            tutorialNode.removeFromParentAndCleanup(false);
        } else {
            Log.e("arrow", "arrow null");
        }
    }

    @Override
    public void moveObject(final Building obj, final org.cocos2d.m.f point) {
        final org.cocos2d.h.f tutorialNode = TutorialManager.getInstance().getTutorialNode();
        tutorialNode.setPosition(obj.getPosition().a + point.a, obj.getPosition().b + obj.getMainSprite().getContentSize().b + point.b);
        tutorialNode.setAnchorPoint(0.0f, 0.0f);
        final float zoomScale = this.zoomScale;
        tutorialNode.setScale(1.0f / zoomScale);
        tutorialNode.removeFromParentAndCleanup(false);
        tutorialNode.setVertexZ(55.0f);
        this.scene.addChild(tutorialNode, 5);
    }

    /**
     * Creates the building, moves it and then registers it through removeObject, which fills the
     * grid cells; the move must come first because the cells are written from the grid position.
     */
    public Building placeBuilding(final String name, final int x, final int y) {
        final Building b = this.getObjectByName(name);
        b.moveTo(x, y);
        this.removeObject(b);
        return b;
    }

    @Override
    public int getTileIndex(final String kind) {
        int count = 0;
        for (final Building b : this.buildings.getObjects()) {
            if (kind.equals(b.getObjectId())) {
                if (kind.equals("pearl_caravan")) {
                    if (((PearlCaravanBuilding) b).getBaseCost() < 2147483647L) {
                        ++count;
                    }
                } else {
                    ++count;
                }
            }
        }
        final int[] slotIds = this.slotIds;
        for (final int id : slotIds) {
            // The current slot is skipped here because its buildings were already counted from the
            // live list; slots with no saved data are skipped too.
            if (id != this.currentSlot) {
                final HashMap<String, Object> data = ServiceLocator.getGameController().getSlotData(id);
                if (data == null) {
                    continue;
                }
                final ArrayList list = (ArrayList) data.get("buildings");
                for (final Object object : list) {
                    final HashMap tile = (HashMap) object;
                    if (tile.get("name").equals(kind)) {
                        if (kind.equals("pearl_caravan")) {
                            if (!tile.containsKey("mNextPresentReadyTime")) {
                                continue;
                            }
                            final long t = CommonUtils.toLong(tile.get("mNextPresentReadyTime"));
                            if (t > 2147483647L) {
                                continue;
                            }
                            ++count;
                        } else {
                            ++count;
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public WonderGirlNpc getGridView() {
        return (WonderGirlNpc) this.allBuildings.findById("world_wonder_girl");
    }

    /**
     * Sells each rentable building except the hotel_atlass and trader kinds and returns how many
     * were sold.
     */
    public int sellRentableBuildings() {
        int count = 0;
        for (final Building b : this.buildings.getObjects()) {
            if (b.isRentable()) {
                if (b.getObjectId().equals("hotel_atlass")) {
                    continue;
                }
                if (b.getObjectId().equals("trader")) {
                    continue;
                }
                this.getLayerManager().sell(b);
                ++count;
            }
        }
        return count;
    }

    public void collectIncome() {
        // Income is collected only while offline and not dirty; otherwise the call does nothing.
        if (!ServiceLocator.getGameController().isOnline() && !ServiceLocator.getGameController().isDirty()) {
            for (final Building b : this.buildings.getObjects()) {
                ServiceLocator.getMapController().getLayerManager().collect(b);
            }
        }
    }

    public void registerFactory(final String key, final NpcFactory factory) {
        this.buildingFactories.put(key, factory);
    }

    @Override
    public Building getObjectByName(final String kind) {
        NpcFactory factory = this.buildingFactories.get(kind);
        if (factory == null) {
            final HashMap<String, Object> info = ServiceLocator.getKeyValueStore().getBuildingInfo(kind);
            if (info == null) {
                Log.e("createBuilding", "building " + kind + " not found!");
                return null;
            }
            final String factTag = (String) info.get("factory");
            if (factTag != null) {
                factory = this.buildingFactories.get(factTag);
            }
            if (factory == null) {
                factory = this.defaultFactory;
            }
        }
        return factory.createNpc(this, kind);
    }

    @Override
    public ObjectList<Building> getObjects() {
        return this.buildings;
    }

    @Override
    public ObjectList<IslandObject> getTiles() {
        return this.allBuildings;
    }

    @Override
    public BuildingActions getLayerManager() {
        return this.buildingManager;
    }

    /**
     * Shows a floating reward label at pos; when either money amount is positive, a 200-particle
     * burst uses the dollar icon if money1 is positive and the piastre icon otherwise.
     */
    public void showRewardText(final org.cocos2d.m.d pos, final int exp, final int energy, final int money1, final int money2, final int bonus, final boolean showAtRight, final String extraText, final int totalEffectCount) {
        final FlyingRewardNode reward = new FlyingRewardNode(exp, energy, money1, money2, bonus, false, true, extraText, totalEffectCount);
        reward.setVertexZ(55.0f);
        if (money1 > 0 || money2 > 0) {
            final String s = (money1 > 0) ? "dollarsSmall.png" : "piastrSmall.png";
            MapEffects.addParticleBurst(pos, s, 200);
        }
        this.showFloater(pos, reward);
    }

    @Override
    public void addObject(final org.cocos2d.m.d pos, final int money1, final int money2, final int exp, final boolean showAtRight, final String extraText) {
        final FlyingRewardNode reward = new FlyingRewardNode(money1, money2, 0, 0, exp, false, true, extraText);
        reward.setVertexZ(55.0f);
        this.showFloater(pos, reward);
    }

    /**
     * Puts node into the scene at z-order 6, anchored at its bottom centre, and runs an action
     * whose final callback removes node, so callers hand ownership of the node to this method.
     */
    public void showFloater(final org.cocos2d.m.d pos, final org.cocos2d.h.f node) {
        node.setPosition(pos);
        node.setAnchorPoint(0.5f, 0.0f);
        this.scene.addChild(node, 6);
        node.runAction(org.cocos2d.a.d.n.a(org.cocos2d.a.d.o.a(org.cocos2d.a.b.d.a(org.cocos2d.a.d.g.a(3.0f, 0)),
                org.cocos2d.a.d.i.a(3.0f, org.cocos2d.m.d.c(0.0f, 50.0f))),
                org.cocos2d.a.c.a_2.a(new NoOpCallback() {
            @Override
            public void invoke() {
                node.removeSelf();
            }
        }, "invoke"
        )));
    }

    public void showRewardFor(final Building building, final int money1, final int money2, final int exp, final int energy, final int effectCount, final String text) {
        this.showRewardForWithExtra(building, money1, money2, exp, energy, effectCount, text, 0);
    }

    public void showRewardForWithExtra(final Building building, final int money1, final int money2, final int exp, final int energy, final int effectCount, final String text, final int extraParticles) {
        this.showRewardText(building.getPosition(), exp, energy, money1, money2, effectCount, false, text, extraParticles);
    }

    /**
     * Half the window size gives the screen centre, which is converted into the scene's node space
     * before the reward is shown there.
     */
    public void showRewardAtCenter(final int money1, final int money2, final int exp) {
        final org.cocos2d.h.c sharedDirector = org.cocos2d.h.c.h();
        final org.cocos2d.m.f windowSize = sharedDirector.i();
        final org.cocos2d.m.d downPoint = org.cocos2d.m.d.c(windowSize.a, windowSize.b);
        org.cocos2d.m.d pos = org.cocos2d.m.d.a(downPoint, 0.5f);
        pos = this.scene.convertToNodeSpace(pos);
        this.addObject(pos, money1, money2, exp, true, null);
    }

    /**
     * Adds a collectible icon that flies in an arc to a random point around fromPoint and
     * registers it as updatable and touchable; the returned node has no listener yet. Non-money
     * icons are shown at half scale.
     */
    public ClickableNode createClickableImage(final String image, final float scale, final org.cocos2d.m.d fromPoint) {
        final ClickableNode imageNode = new ClickableNode(image);
        if (!ResourceHelper.isMoneyIcon(image)) {
            imageNode.setScale(0.5f);
        }
        imageNode.setPosition(fromPoint);
        final int leftDown = (Math.random() < 0.5) ? -1 : 1;
        // The map scale is clamped to at least 1, so zooming in shrinks the throw distance but
        // zooming out never stretches it past 80.
        final float mapScale = Math.max(IslandScene.getInstance().getMapLayer().getScale(), 1.0f);
        final int heightMax = (int) (80.0f * (1.0f / mapScale));
        final int heightChange = CommonUtils.randomInt(-heightMax, heightMax);
        // widthChange makes the target lie on a circle of radius heightMax. For example, at scale
        // 2, heightMax is 40, so heightChange 24 gives widthChange sqrt(1600 - 576) = 32, flipped
        // left or right by leftDown.
        final int widthChange = (int) Math.sqrt(heightMax * heightMax - heightChange * heightChange);
        final org.cocos2d.m.d toPoint = org.cocos2d.m.d.a(widthChange * leftDown + fromPoint.a, heightChange + fromPoint.b);
        final org.cocos2d.m.a_2 bezier = new org.cocos2d.m.a_2();
        bezier.a = toPoint;
        // Both control points sit 100 units above the midpoint of start and target, so the icon
        // rises and then drops onto the target.
        final float bezierX = (toPoint.a + fromPoint.a) / 2.0f;
        final float bezierY = (toPoint.b + fromPoint.b) / 2.0f;
        bezier.b = org.cocos2d.m.d.a(bezierX, bezierY + 100.0f);
        bezier.c = bezier.b;
        // The callback at the end removes the node, so an uncollected icon goes away by itself
        // when the action completes.
        imageNode.runAction(org.cocos2d.a.d.n.a(org.cocos2d.a.d.c.a(1.0f, bezier), org.cocos2d.a.d.d.d(8.0f),
                org.cocos2d.a.c.a_2.a(new NoOpCallback() {
            @Override
            public void invoke() {
                imageNode.removeSelf();
            }
        }, "invoke"
        )));
        this.scene.addChild(imageNode, 5);
        this.addUpdatable(imageNode);
        this.scene.addItem(imageNode, true);
        return imageNode;
    }

    /**
     * Default listener used by spawnClickable: collecting removes the node from scene and item
     * list and plays the collect sound; onLeave only unregisters the item.
     */
    private void setupClickHandler(final ClickableNode node) {
        node.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                Log.v("Map", "ClickableImage::onTouch()");
                node.removeFromParentAndCleanup(true);
                IslandMap.this.scene.removeItem(node);
                SoundManager.playEffect(R.raw.item_collect);
            }

            @Override
            public void onLeave() {
                Log.v("Map", "ClickableImage::onShouldBeRemoved()");
                IslandMap.this.scene.removeItem(node);
            }
        });
    }

    public void spawnClickable(final String icon, final org.cocos2d.m.d pos, ArrivalListener callback) {
        final ClickableNode node = this.createClickableImage(icon, 0.5f, pos);
        if (callback == null) {
            this.setupClickHandler(node);
        } else {
            node.setListener(callback);
        }
    }

    /**
     * Each reward becomes its own clickable drop through placeTile, so rewards with a count of 0
     * or less are silently skipped there.
     */
    @Override
    public void spawnItems(final ArrayList<RewardItem> rewards, final org.cocos2d.m.d pos) {
        for (final RewardItem r : rewards) {
            final String type = r.getType();
            final String tileId = r.getItemId();
            this.placeTile(r.getCount(), type, tileId, pos);
        }
    }

    @Override
    public void placeItem(final int amount, final String icon, final org.cocos2d.m.d pos) {
        if (amount <= 0) {
            return;
        }
        final ClickableNode node = this.createClickableImage(icon, 0.5f, pos);
        node.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                CompositeLabel info;
                // Money icons keep their natural scale in the label; other icons are halved to
                // match the half-scale drop.
                if (!ResourceHelper.isMoneyIcon(icon)) {
                    info = new CompositeLabel(String.valueOf(amount), icon, false, false, 0.5f);
                } else {
                    info = new CompositeLabel(String.valueOf(amount), icon, false, false);
                }
                IslandMap.this.showFloater(node.getPosition(), info);
                node.removeFromParentAndCleanup(true);
                IslandMap.this.getMapView().removeItem(node);
                SoundManager.playEffect(R.raw.item_collect);
            }

            @Override
            public void onLeave() {
                IslandMap.this.getMapView().removeItem(node);
            }
        });
    }

    private String formatRewardCount(final String type, final int count) {
        // A zero count gives an empty string, so the label shows only the icon.
        return (count == 0) ? "" : String.valueOf(count);
    }

    /**
     * Maps a drop type to its icon path; item-like types use the item manager's icon under icons/,
     * blueprint matches any type containing that word, and unknown types log an error and fall
     * back to the name below.
     */
    private String getDropIcon(final String type, final String itemTileId) {
        String tileIcon;
        if (type.equals("resource") || type.equals("rand_scroll") || type.equals("recipe") || type.equals("cert") || type.equals("chest_bonus") || type.equals("bonus_chest")) {
            tileIcon = "icons/" + ServiceLocator.getUserProfile().getItemManager().getIconName(itemTileId);
        } else if (type.equals("money1")) {
            tileIcon = "dollarsSmall.png";
        } else if (type.equals("money2")) {
            tileIcon = "piastrSmall.png";
        } else if (type.contains("blueprint")) {
            tileIcon = "blueprint-drop.png";
        } else if (type.equals("energy")) {
            tileIcon = "action_energy_drop.png";
        } else if (type.equals("exp") || type.equals("xp")) {
            tileIcon = "achiv_small_xp.png";
        } else if (type.equals("pvpScore")) {
            tileIcon = "pvpScore.png";
        } else if (type.equals("minigame_rating_points")) {
            tileIcon = "minigame_rating_points.png";
        } else {
            Log.e("drop icon", "missing icon for " + type);
            tileIcon = "epmty.png";
        }
        return tileIcon;
    }

    @Override
    public void placeTile(final int count, final String type, final String itemTileId, final org.cocos2d.m.d pos) {
        if (count <= 0) {
            return;
        }
        if (ServiceLocator.getUserProfile().getItemManager().isBossWeapon(itemTileId)) {
            EventLogger.getInstance().logEvent("event_boss_tourist_weapon_drop", "type", itemTileId, "count", Integer.valueOf(count));
        }
        final String iconPath = this.getDropIcon(type, itemTileId);
        final ClickableNode node = this.createClickableImage(iconPath, 0.5f, pos);
        node.setListener(new ArrivalListener() {

            @Override
            public void onArrive() {
                CompositeLabel info;
                if (!ResourceHelper.isMoneyIcon(iconPath)) {
                    info = new CompositeLabel(IslandMap.this.formatRewardCount(type, count), iconPath, false, false, 0.5f);
                } else {
                    info = new CompositeLabel(IslandMap.this.formatRewardCount(type, count), iconPath, false, false);
                }
                IslandMap.this.showFloater(node.getPosition(), info);
                node.removeFromParentAndCleanup(true);
                IslandMap.this.getMapView().removeItem(node);
                SoundManager.playEffect(R.raw.item_collect);
            }

            @Override
            public void onLeave() {
                IslandMap.this.getMapView().removeItem(node);
            }
        });
    }

    @Override
    public void notifyAt(final long energy, final org.cocos2d.m.d pos, final String icon) {
        if (energy <= 0L) {
            return;
        }
        final ClickableNode node = this.createClickableImage(icon, 0.5f, pos);
        node.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                final CompositeLabel info = new CompositeLabel(IslandMap.this.formatRewardCount(icon, (int) energy), icon, false, false, 0.5f);
                IslandMap.this.showFloater(node.getPosition(), info);
                node.removeFromParentAndCleanup(true);
                IslandMap.this.getMapView().removeItem(node);
                SoundManager.playEffect(R.raw.item_collect);
            }

            @Override
            public void onLeave() {
                IslandMap.this.getMapView().removeItem(node);
            }
        });

    }

    public void setAllVisible(final boolean v) {
        for (final Building b : this.buildings.getObjects()) {
            b.setShown(v);
        }
    }

    /**
     * Flips the shared visible flag and applies it to every building; ensurePoolSize also returns
     * early while it is false.
     */
    public void toggleVisibility() {
        this.visible = !this.visible;
        this.setAllVisible(this.visible);
        for (final Building b : this.buildings.getObjects()) {
            if (this.visible) {
                b.onShown();
            } else {
                b.onHidden();
            }
        }
    }

    @Override
    public void updateMap() {
        if (this.highlights != null) {
            for (final CellIndicator ci : this.highlights) {
                this.recycleCellOverlay(ci);
            }
            this.highlights = null;
        }
    }

    @Override
    public void selectObject(final Building obj) {
        this.updateMap();

        final boolean[][] isPlaceable = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{this.gridWidth, this.gridHeight});
        for (int i = 0; i < this.gridWidth; ++i) {
            for (int j = 0; j < this.gridHeight; ++j) {
                isPlaceable[i][j] = false;
            }
        }

        int size = obj.getSize();
        ArrayList<ShortPoint> footprint = obj.getCells();
        if (obj.getFootprint() == 4) {
            for (int j2 = 0; j2 < this.gridWidth; ++j2) {
                for (int k = 0; k < this.gridHeight; ++k) {
                    if (this.canPlaceAt(j2, k, size, obj.getFootprint())) {
                        for (int jj = j2; jj < j2 + size; ++jj) {
                            for (int kk = k; kk < k + size; ++kk) {
                                isPlaceable[jj][kk] = true;
                            }
                        }
                    }
                }
            }
        } else {
            for (final Road obj2 : this.roads.getRoads()) {
                // A building without a cell list marks nothing here, so no highlights appear for
                // it.
                if (footprint != null) {
                    for (final ShortPoint pos : footprint) {
                        ShortPoint loc = obj2.getGridPosition();
                        int j2 = loc.x - pos.x;
                        int k = loc.y - pos.y;
                        if (this.canPlaceAt(j2, k, size, obj.getFootprint())) {
                            for (int jj = j2; jj < j2 + size; ++jj) {
                                for (int kk = k; kk < k + size; ++kk) {
                                    isPlaceable[jj][kk] = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        this.highlights = new ArrayList<>(100);
        for (int i = 0; i < this.gridWidth; ++i) {
            for (int j = 0; j < this.gridHeight; ++j) {
                if (isPlaceable[i][j]) {
                    CellIndicator ci = this.obtainCellOverlay(i, j, 1);
                    this.highlights.add(ci);
                }
            }
        }
    }

    private CellIndicator createCellOverlay(final int cellType) {
        CellIndicator ci = new CellIndicator(cellType);
        ci.setActive(false);
        return ci;
    }

    /**
     * Reuses the most recently pooled overlay when one exists, otherwise creates one; either way
     * it ends up active at (x, y) with the given type.
     */
    public CellIndicator obtainCellOverlay(final int x, final int y, final int cellType) {
        CellIndicator ci;
        if (this.cellPool.size() > 0) {
            ci = this.cellPool.remove(this.cellPool.size() - 1);
            ci.setCellType(cellType);
        } else {
            ci = this.createCellOverlay(cellType);
        }
        ci.setActive(true);
        ci.setCellPosition(x, y);
        return ci;
    }

    /**
     * Deactivates and pools the overlay; the caller must stop holding it, since obtainCellOverlay
     * may hand it out again.
     */
    public void recycleCellOverlay(final CellIndicator ci) {
        ci.setActive(false);
        this.cellPool.add(ci);
    }

    /**
     * Pre-fills the pool with one overlay per covered cell: the size squared of each building plus
     * each non-road tile in allBuildings. For example, buildings of size 2 and 3 need 13, so with
     * 5 pooled it adds 8. It does nothing while the map is hidden or the pool is already large
     * enough.
     */
    public void ensurePoolSize() {
        if (!this.visible) {
            return;
        }
        int totalCells = 0;
        for (final Building b : this.buildings.getObjects()) {
            final int s = b.getSize();
            totalCells += s * s;
        }
        for (final IslandObject obj : this.allBuildings.getObjects()) {
            if (obj instanceof Road) {
                continue;
            }
            final int s = obj.getSize();
            totalCells += s * s;
        }
        final int needMore = totalCells - this.cellPool.size();
        if (needMore > 0) {
            for (int i = 0; i < needMore; ++i) {
                this.cellPool.add(this.createCellOverlay(1));
            }
        }
    }

    @Override
    public boolean isInBounds(final int x, final int y) {
        return this.canPlaceAt(x, y, 1, 1);
    }

    /**
     * Clears the grid, lists, counters, selection and staff. releaseCells is called once for each
     * cell a tile covers, so a 2x2 tile gets four calls. The visible flag is set back to true.
     */
    private void resetMap2() {
        this.cellPool.clear();
        for (int i = 0; i < this.gridWidth; ++i) {
            for (int j = 0; j < this.gridHeight; ++j) {
                if (this.cells[i][j] != null) {
                    this.cells[i][j].releaseCells();
                }
                this.cells[i][j] = null;
            }
        }
        this.allBuildings.removeAll();
        this.buildings.removeAll();
        this.countedBuildings.removeAll();
        this.extendedBuildings.removeAll();
        this.roads.clearPendingRoads();
        this.selectedItems.clear();
        d_2.a().a("unload", this);
        this.staffController.removeAllVisitorActors();
        this.staffController.removeAllStaff();
        this.staffController.resetAll();
        this.visible = true;
        for (int i = 0; i < this.buildingCounts.length; ++i) {
            this.buildingCounts[i] = 0;
        }
    }

    /**
     * Builds one building from its save map and registers it only if its cell is not already held
     * by a world_wonder and its state is non-zero; other buildings are dropped.
     */
    private void loadBuilding(final HashMap<String, Object> save) {
        final String kind = (String) save.get("name");
        final Building b = this.getObjectByName(kind);
        if (b == null) {
            return;
        }
        b.loadSaveData((HashMap) save);
        if (this.isBuildingPlaceable(b, false)) {
            if (b.getState() != 0) {
                this.removeObject(b);
            }
        }
    }

    private boolean isBuildingPlaceable(final Building b, final boolean strictCheck) {
        final IslandObject foundObj = this.getBuildingAt(b.getGridPosition());
        if (foundObj != null) {
            if (foundObj instanceof Building) {
                if (((Building) foundObj).getObjectId().equals("world_wonder")) {
                    return false;
                }
            }
        }
        return true;
    }

    public void load(final HashMap<String, Object> save) {
        this.loadState(save, false);
    }

    /**
     * Rebuilds the map from save; a null save does nothing. defaultState skips loading buildings
     * unless the controller is dirty. When dirty, random working buildings get status 7 and staff
     * state is not loaded; otherwise staff state is loaded from the first visible slot or from
     * save.
     */
    public void loadState(final HashMap<String, Object> save, final boolean defaultState) {
        if (save == null) {
            return;
        }
        this.resetMap2();
        AchievementManager.getInstance().setCounter(0L, "count_can_pay_buildings");
        AchievementManager.getInstance().setCounter(0L, "count_broken_buildings");
        HashMap<String, Object> state;
        // State shared across slots lives in the first visible slot's data, so any other slot
        // reads it from there unless the controller is dirty.
        if (this.currentSlot != this.slotIds[0] && !ServiceLocator.getGameController().isDirty()) {
            final HashMap<String, Object> data = ServiceLocator.getGameController().getSlotData(this.slotIds[0]);
            state = (HashMap) data.get("state");
        } else {
            state = (HashMap) save.get("state");
        }
        if (state != null) {
            this.stateStore.restore(state);
        }
        ArrayList<Integer> rds = (ArrayList<Integer>) save.get("road");
        if (rds == null) {
            rds = new ArrayList<>();
        }
        // Roads are stored as a flat list of pairs, so [3,4,5,6] places roads at (3,4) and (5,6);
        // an odd length would read past the end.
        for (int len = rds.size(), j = 0; j < len; j += 2) {
            final int x = (int) rds.get(j);
            final int y = (int) rds.get(j + 1);
            this.roads.placeRoad(new ShortPoint(x, y));
        }
        if (!defaultState || ServiceLocator.getGameController().isDirty()) {
            for (final HashMap<String, Object> building : (ArrayList<HashMap<String, Object>>) save.get("buildings")) {
                this.loadBuilding(building);
            }
        }
        final ArrayList<String> itemIds = (ArrayList<String>) save.get("regions");
        if (itemIds != null) {
            this.itemListHolder.setItemIds(itemIds);
        }
        MapBorderLayer.refreshInstance();
        if (ServiceLocator.getGameController().isDirty()) {
            final ArrayList<Building> gridBuildings = new ArrayList<>();
            for (final Building b : this.buildings.getObjects()) {
                if (b.isWorking()) {
                    gridBuildings.add(b);
                }
            }
            // At most getFrameCount working buildings are picked, each once, by removing it from
            // the candidate list after marking it.
            int limit = ServiceLocator.getGameController().getFrameCount();
            while (limit > 0 && gridBuildings.size() > 0) {
                --limit;
                final int idx = (int) (Math.random() * gridBuildings.size());
                gridBuildings.get(idx).setStatus(7);
                gridBuildings.remove(idx);
            }
        } else {
            HashMap<String, Object> staffState = null;
            if (this.currentSlot != this.slotIds[0]) {
                final HashMap<String, Object> data2 = ServiceLocator.getGameController().getSlotData(this.slotIds[0]);
                staffState = (HashMap) data2.get("touchStaff");
            } else {
                staffState = (HashMap) save.get("touchStaff");
            }
            this.staffController.loadState(staffState);
        }
        this.staffController.refreshStaffCount();
        // Runs after everything is placed, since the pool size depends on the loaded buildings.
        this.ensurePoolSize();
    }

    /**
     * Reloads only the cross-slot state and staff from the first visible slot; it does nothing
     * when the current slot is that first slot.
     */
    public void restoreSlotState() {
        if (this.currentSlot == this.slotIds[0]) {
            return;
        }
        HashMap<String, Object> data = ServiceLocator.getGameController().getSlotData(this.slotIds[0]);
        HashMap<String, Object> state = (HashMap) data.get("state");
        if (state != null) {
            this.stateStore.restore(state);
            MapBorderLayer.refreshInstance();
        }
        if (!ServiceLocator.getGameController().isDirty()) {
            data = ServiceLocator.getGameController().getSlotData(this.slotIds[0]);
            final HashMap<String, Object> staffState = (HashMap) data.get("touchStaff");
            this.staffController.loadState(staffState);
        }
    }

    /**
     * Writes the keys loadState reads: buildings except those in state 6, roads as flat x,y pairs,
     * regions, and a copy of the footprint counters. state and touchStaff go into this save only
     * for the first visible slot; for any other slot, they are written into the first slot's data
     * instead, and only when not dirty.
     */
    public HashMap<String, Object> saveState() {
        final ArrayList<Building> bb = this.buildings.getObjects();
        final ArrayList<HashMap<String, Object>> saveBuildings = new ArrayList<>(bb.size());
        for (final Building b : bb) {
            if (b.getState() != 6) {
                saveBuildings.add(b.toSaveMap());
            }
        }
        final ArrayList<Road> rr = this.roads.getRoads();
        final ArrayList<Integer> roadCoords = new ArrayList<>(rr.size() * 2);
        for (final Road obj : rr) {
            final ShortPoint pos = obj.getGridPosition();
            roadCoords.add(Integer.valueOf(pos.x));
            roadCoords.add(Integer.valueOf(pos.y));
        }
        final HashMap<String, Object> save = new HashMap<>();
        save.put("buildings", saveBuildings);
        save.put("road", roadCoords);
        save.put("regions", this.itemListHolder.getItemIds());
        if (this.currentSlot != this.slotIds[0]) {
            if (!ServiceLocator.getGameController().isDirty()) {
                final HashMap<String, Object> data = ServiceLocator.getGameController().getSlotData(this.slotIds[0]);
                data.put("state", this.stateStore.toSaveMap());
                data.put("touchStaff", this.staffController.toSaveMap());
            }
        } else {
            save.put("state", this.stateStore.toSaveMap());
            save.put("touchStaff", this.staffController.toSaveMap());
        }
        save.put("mBuildingsCount", this.buildingCounts.clone());
        return save;
    }

    @Override
    public Building getObjectAt(final org.cocos2d.m.d pos) {
        Building minBuilding = null;
        float dist = 3.4028235E38f;
        for (final Building b : this.buildings.getObjects()) {
            if (!ServiceLocator.getGameController().isDirty() || b.isRepairingStatus()) {
                if (TutorialManager.getInstance().isOver() || b.isPierOrHotdog()) {
                    final float d = b.distanceTo(pos, true);
                    if (d < dist) {
                        dist = d;
                        minBuilding = b;
                    }
                }
            }
        }
        return minBuilding;
    }

    @Override
    public IslandObject getTileForPoint(final org.cocos2d.m.d pos) {
        IslandObject result = this.getObjectAt(pos);
        if (result == null) {
            final ArrayList<IslandObject> objects = this.allBuildings.getObjects();
            for (final IslandObject ob : objects) {
                if (ob.isHitAt(pos)) {
                    result = ob;
                    break;
                }
            }
        }
        if (result != null) {
            return result;
        }
        final org.cocos2d.m.d isoPos = org.cocos2d.m.d.b();
        IsoUtils.fromIsoCoords(pos, isoPos);
        result = this.getTileAt((int) isoPos.a, (int) isoPos.b);
        if (result != null && result instanceof Road) {
            return result;
        }
        return null;
    }

    @Override
    public int getMaxTiles() {
        return this.selectedItems.size();
    }

    @Override
    public void unlockTile(final IslandObject tile) {
        int score = ServiceLocator.getGameController().getStage();
        final int i = this.selectedItems.indexOf(tile);
        if (i == -1) {
            tile.markSelected();
            this.selectedItems.add(tile);
            score += tile.getDestroyCost();
        } else {
            tile.unmarkSelected();
            this.selectedItems.remove(tile);
            score -= tile.getDestroyCost();
        }
        ServiceLocator.getGameController().setScore(score);
    }

    @Override
    public void resetMap() {
        for (final IslandObject item : this.selectedItems) {
            item.unmarkSelected();
        }
        this.selectedItems.clear();
    }

    /**
     * Sums getElectricityUse over selected buildings that have positive energy and positive use,
     * skipping roads and flippable tiles. A total of 0 passes immediately; otherwise the counter
     * is asked whether it can take the negated total.
     */
    private boolean canAffordEnergy() {
        int energyDelta = 0;
        for (final IslandObject i : this.selectedItems) {
            if (i instanceof Road) {
                continue;
            }
            if (i.isFlippable()) {
                continue;
            }
            final Building b = (Building) i;
            if (b == null) {
                continue;
            }
            if (b.getEnergy() <= 0) {
                continue;
            }
            final int profit = b.getElectricityUse();
            if (profit <= 0) {
                continue;
            }
            energyDelta += profit;
        }
        if (energyDelta == 0) {
            return true;
        }
        return ServiceLocator.getCounter().isAtLimit(-energyDelta);
    }

    @Override
    public TileSelection createTileRect(final int x1, final int y1, final int x2, final int y2) {
        // A rectangle is obtained from the path finder with terrain 3 between the two corners.
        return this.pathFinder.findPath(x1, y1, x2, y2, 3);
    }

    @Override
    public void clearMap() {
        boolean decorAccountable = false;
        boolean complexDecor = false;
        for (final IslandObject b : this.selectedItems) {
            if (b instanceof Building) {
                if (((Building) b).isMonument() || ((Building) b).isPresent()) {
                    complexDecor = true;
                }
                if (((Building) b).getEnchantNames().size() > 0) {
                    decorAccountable = true;
                }
            }
        }
        if (decorAccountable) {
            final String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            final String message = IslandGameController.getLocalizedStringById(R.string.mass_destroy_building_with_enchant_alert);
            final String buttonYes = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            final String buttonNo = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

            MessageDialog.show(title, message, buttonYes, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    IslandMap.this.demolishAffordable();
                    ServiceLocator.getGameController().setScore(0);
                    PlacementController.getInstance().setMode(0);
                }
            }, buttonNo, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    IslandMap.this.resetMap();
                    ServiceLocator.getGameController().setScore(0);
                    PlacementController.getInstance().setMode(0);
                }
            });
        } else if (complexDecor) {
            final String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            final String message = IslandGameController.getLocalizedStringById(R.string.destroy_decor_confirm);
            final String buttonYes = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            final String buttonNo = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

            MessageDialog.show(title, message, buttonYes, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    IslandMap.this.demolishAffordable();
                    ServiceLocator.getGameController().setScore(0);
                    PlacementController.getInstance().setMode(0);
                }
            }, buttonNo, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    IslandMap.this.resetMap();
                    ServiceLocator.getGameController().setScore(0);
                    PlacementController.getInstance().setMode(0);
                }
            });
        } else {
            this.demolishAffordable();
            ServiceLocator.getGameController().setScore(0);
            PlacementController.getInstance().setMode(0);
        }
    }

    /**
     * Stable partition that keeps the relative order within each group but moves every TotemAreas
     * object after all the others.
     */
    private ArrayList<IslandObject> reorderForDemolition(final ArrayList<IslandObject> original) {
        final ArrayList<IslandObject> withoutTotems = new ArrayList<>();
        final ArrayList<IslandObject> onlyTotems = new ArrayList<>();
        for (final IslandObject obj : original) {
            if (obj instanceof TotemAreas) {
                onlyTotems.add(obj);
            } else {
                withoutTotems.add(obj);
            }
        }
        final ArrayList<IslandObject> ordered = new ArrayList<>();
        ordered.addAll(withoutTotems);
        ordered.addAll(onlyTotems);
        return ordered;
    }

    private void demolishAffordable() {
        // The selection's accumulated cost is read from getStage, the same value unlockTile
        // adjusts. A negative value, or a counter lacking the amount, shows a dialog offering a
        // deposit and drops the selection.
        final int payCost = ServiceLocator.getGameController().getStage();
        if (payCost < 0 || !ServiceLocator.getCounter().hasValue((long) -payCost)) {
            final String title = org.cocos2d.h.c.h().b().getString(R.string.actionDestroyHint);
            final String errMessage = org.cocos2d.h.c.h().b().getString(R.string.notEnoughMoney1Error);
            final String btnLabel1 = org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText);
            final String btnLabel2 = org.cocos2d.h.c.h().b().getString(R.string.depositMoneyText);

            MessageDialog.show(title, errMessage, btnLabel2, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    MoneyTypeActions.selectDollar();
                }
            }, btnLabel1, null);
            this.resetMap();
            return;
        }
        // Reordering must happen before iterating, so totems are demolished after the buildings
        // around them.
        this.selectedItems = reorderForDemolition(this.selectedItems);
        // Check energy limit
        if (!canAffordEnergy()) {
            final String title = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
            final String message = org.cocos2d.h.c.h().b().getString(R.string.notEnoughEnergyAfterDemolition);
            final String buttonClose = org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText);

            MessageDialog.show(title, message, buttonClose, null);
            this.resetMap();
            return;
        }
        // Destroy everything
        ServiceLocator.getCounter().setValue((long) -payCost);
        for (final IslandObject obj : this.selectedItems) {
            if (obj instanceof Road) {
                // Roads are removed one at a time, each wrapped in its own single-element list.
                final ArrayList<Road> roadList = new ArrayList<>();
                roadList.add((Road) obj);
                this.roads.removeRoads(roadList);
            } else {
                // Flippable tiles are skipped and stay marked as selected until selectedItems is
                // cleared below.
                if (obj.isFlippable()) {
                    continue;
                }
                Building building = (Building) obj;
                building.setDestroyMoneyPaid((long) building.getDestroyCost());
                ServiceLocator.getMapController().getLayerManager().demolish(building);
                obj.unmarkSelected();
            }
        }
        this.selectedItems.clear();
    }

    /**
     * Picks uniformly from extendedBuildings; Math.random() is below 1, so idx stays below n.
     * Returns null when the list is empty.
     */
    public Building getRandomProductiveBuilding() {
        final ArrayList<Building> candidates = this.extendedBuildings.getObjects();
        if (candidates == null || candidates.size() <= 0) {
            return null;
        }
        final int n = candidates.size();
        final int idx = (int) (Math.random() * n);
        return candidates.get(idx);
    }

    public ShortPoint findFreePosition() {
        return this.findFreeCell(false);
    }

    /**
     * Collects every empty cell of terrain 2 or 3 and returns one at random, or null when there is
     * none. With free set to true, the open check is skipped, so closed cells also qualify.
     */
    public ShortPoint findFreeCell(final boolean free) {
        final ArrayList<ShortPoint> freeCells = new ArrayList<>(300);
        final GridState gstate = ServiceLocator.getGridState();
        for (int i = 0; i < this.gridWidth; ++i) {
            for (int j = 0; j < this.gridHeight; ++j) {
                if (this.getTileAt(i, j) != null) {
                    continue;
                }
                final char cell = gstate.getCell(i, j);
                if (!free && !gstate.isCellOpen(cell)) {
                    continue;
                }
                final int t = gstate.getTerrainType(i, j);
                if (t != 2 && t != 3) {
                    continue;
                }
                freeCells.add(new ShortPoint(i, j));
            }
        }
        final int fc = freeCells.size();
        if (fc <= 0) {
            return null;
        }
        final int idx = (int) (fc * Math.random());
        return freeCells.get(idx);
    }

    /**
     * Tries every pair of cells, one from each building, and returns the first path found, so two
     * buildings with four cells each may cost up to 16 searches. Returns null when no pair
     * connects.
     */
    public TileSelection findConnectionPath(final Building building1, final Building building2, final int requiredTerrain) {
        final ArrayList<ShortPoint> cells1 = building1.getCells();
        final ShortPoint pos1 = building1.getGridPosition();
        final ArrayList<ShortPoint> cells2 = building2.getCells();
        final ShortPoint pos2 = building2.getGridPosition();
        for (final ShortPoint cell1 : cells1) {
            for (final ShortPoint cell2 : cells2) {
                final TileSelection res = this.pathFinder.findPath(cell1.x + pos1.x, cell1.y + pos1.y, cell2.x + pos2.x, cell2.y + pos2.y, requiredTerrain);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * fromPos components are truncated to int grid coordinates; the first footprint cell reachable
     * from there wins.
     */
    public TileSelection findPathFromPoint(final org.cocos2d.m.d fromPos, final Building requiredBuilding, final int requiredTerrain) {
        final ArrayList<ShortPoint> footprint = requiredBuilding.getCells();
        final ShortPoint pos = requiredBuilding.getGridPosition();
        for (final ShortPoint cell : footprint) {
            final TileSelection res = this.pathFinder.findPath((int) fromPos.a, (int) fromPos.b, cell.x + pos.x, cell.y + pos.y, requiredTerrain);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    /**
     * Targets the focus building unless it is in state 2, else a random productive building. It
     * tries terrain 1 first and falls back to terrain 2. It reads pendingPosition, so
     * scheduleUnload must have stored a position before this runs.
     */
    public TileSelection findPathToBuilding() {
        Building target = null;
        if (this.focusBuilding != null && this.focusBuilding.getState() != 2) {
            target = this.focusBuilding;
        }
        if (target == null) {
            target = this.getRandomProductiveBuilding();
        }
        TileSelection res = null;
        if (target != null) {
            res = this.findPathFromPoint(this.pendingPosition, target, 1);
            if (res == null) {
                res = this.findPathFromPoint(this.pendingPosition, target, 2);
            }
        }
        return res;
    }

    public TileSelection findPathWithRange(final int fromX, final int fromY, final int toX, final int toY, final int requiredTerrain) {
        return this.findPathWithFlag(fromX, fromY, toX, toY, requiredTerrain, false);
    }

    public TileSelection findPathWithFlag(final int fromX, final int fromY, final int toX, final int toY, final int requiredTerrain, final boolean flag) {
        return this.pathFinder.findPath(fromX, fromY, toX, toY, requiredTerrain, flag);
    }

    /**
     * Only paths with more than one point count, so a start already on the target cell is skipped
     * in favour of the next footprint cell.
     */
    public TileSelection findPathAlongFootprint(final int fromX, final int fromY, final Building requiredBuilding, final int requiredTerrain) {
        final ArrayList<ShortPoint> footprint = requiredBuilding.getCells();
        final ShortPoint pos = requiredBuilding.getGridPosition();
        if (footprint != null) {
            for (int i = 0, n = footprint.size(); i < n; ++i) {
                final ShortPoint cell = footprint.get(i);
                final TileSelection res = this.pathFinder.findPath(fromX, fromY, cell.x + pos.x, cell.y + pos.y, requiredTerrain);
                if (res != null && res.getPoints().size() > 1) {
                    return res;
                }
            }
        }
        return null;
    }

    public TileSelection findPathExact(final int fromX, final int fromY, final int toX, final int toY, final int requiredTerrain) {
        final TileSelection res = this.pathFinder.findPath(fromX, fromY, toX, toY, requiredTerrain);
        if (res == null) {
            return null;
        }
        return res;
    }

    public TileSelection findRandomPath(final int fromX, final int fromY, final int requiredTerrain) {
        return this.findRandomPathRetries(fromX, fromY, requiredTerrain, 3);
    }

    /**
     * Each retry picks a new random productive building. For example, with retries 3 and no path
     * found, three buildings are tried before null is returned; a retries value of 0 or less
     * returns null at once.
     */
    public TileSelection findRandomPathRetries(final int fromX, final int fromY, final int requiredTerrain, int retries) {
        TileSelection res = null;
        if (retries <= 0) {
            return res;
        }
        do {
            final Building b = this.getRandomProductiveBuilding();
            if (b != null) {
                res = this.findPathAlongFootprint(fromX, fromY, b, requiredTerrain);
            }
            --retries;
        } while (res == null && retries > 0);
        return res;
    }

    public int getActionCount() {
        return this.staffController.getTouristCount();
    }

    /**
     * Spawns one visitor at pendingPosition and sends it along findPathToBuilding. A visitor with
     * no path is removed again. When the tourist count has reached the staff limit, it makes the
     * unload call on d_2 with this map and spawns nothing.
     */
    public void unload(final float delta) {
        if (this.staffController.getTouristCount() >= this.staffController.getStaffLimit()) {
            d_2.a().a("unload", this);
            return;
        }
        ServiceLocator.getGameController().getTick();
        final WanderTask visitor = this.staffController.createTourist(false, this.pendingPosition);
        final TileSelection tile = this.findPathToBuilding();
        if (tile == null) {
            this.staffController.removeVisitorActor(visitor);
        } else {
            visitor.setPath(tile);
        }
    }

    /**
     * pendingPosition must be stored before the d_2 call because unload reads it.
     */
    public void scheduleUnload(final org.cocos2d.m.d position) {
        this.pendingPosition = position;
        d_2.a().a("unload", this, 1.0f, false);
    }

    public void resetStaff() {
        this.staffController.resetAll2();
    }

    /**
     * Per-frame tick. Highlighted buildings are collected first and unregistered only after the
     * scan, so the list is not changed while being walked. Online-time counters grow in
     * milliseconds, e.g. 0.016 s adds 16. The sync tasks run only when not dirty.
     */
    public void update(final float deltaTime) {
        final ArrayList<Building> objects = this.buildings.getObjects();
        ArrayList<Building> highlighted = null;
        for (int numObjects = objects.size(), i = 0; i < numObjects; ++i) {
            final Building object = objects.get(i);
            object.updateStateTimeout();
            if (object.isHighlighted()) {
                if (highlighted == null) {
                    highlighted = new ArrayList<>(2);
                }
                highlighted.add(object);
            }
        }
        if (highlighted != null) {
            for (final Building b2 : highlighted) {
                this.lockTile(b2);
            }
        }
        // The size is re-read on every pass, so an updatable added during onReset is also reset in
        // this frame.
        for (int i = 0; i < this.updatables.size(); ++i) {
            final Updatable u = this.updatables.get(i);
            u.onReset();
        }
        if (ServiceLocator.getUserProfile().getLevel() != IslandMap.lastLevel) {
            IslandMap.onlineTimeKey = "summ_online_time_level" + ServiceLocator.getUserProfile().getLevel();
            IslandMap.lastLevel = ServiceLocator.getUserProfile().getLevel();
        }
        AchievementManager.getInstance().increaseCounter((int) (deltaTime * 1000.0f), IslandMap.onlineTimeKey);
        AchievementManager.getInstance().increaseCounter((int) (deltaTime * 1000.0f), "summ_online_time");
        AchievementManager.getInstance().increaseCounter((int) (deltaTime * 1000.0f), "summ_online_time_" + String.valueOf(this.currentSlot + 1));
        if (!ServiceLocator.getGameController().isDirty()) {
            this.updateHud();
            IslandMap.autoSaveTimer = IslandMap.autoSaveTimer + deltaTime;
            // When more than 300 seconds have built up while the placement mode is 0, the timer
            // restarts and the periodic reload and sync run; in other modes the timer keeps
            // growing until mode returns to 0.
            if (IslandMap.autoSaveTimer > 300.0f && PlacementController.getInstance().getMode() == 0) {
                IslandMap.autoSaveTimer = 0.0f;
                ServiceLocator.getGameController().restartGame();
                ServiceLocator.getGameController().reloadAssets();
                ServiceLocator.getGameController().performPeriodicSync();
                // A failure while fetching the audience id is printed and ignored so it cannot
                // stop the frame.
                try {
                    if (ServiceLocator.getUserProfile().getCustomAudienceId() == null) {
                        Facebook3.fetchCustomAudienceId(Facebook3.getAppId());
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            this.staffController.updateSpawning();
            ServiceLocator.getUserProfile().getPrimaryTimers().update();
            ServiceLocator.getUserProfile().getSecondaryTimers().update();
            ServiceLocator.getAnalyticsTracker().update();
            ServiceLocator.getPurchaseManager().update();
            ServiceLocator.getRewardProvider().update();
        }
        // Remaining time is in seconds. Once the event has started and at most 7200 seconds (two
        // hours) remain, a waterChest2ndPart item is added, unless one already exists, so it is
        // added only once.
        this.waterChestRemaining = ServiceLocator.getGameController().getWaterChestEvent().getEndTime() - System.currentTimeMillis() / 1000L;
        this.waterChestActive = (System.currentTimeMillis() / 1000L >= ServiceLocator.getGameController().getWaterChestEvent().getStartTime());
        if (this.waterChestRemaining > 0L && this.waterChestActive && this.waterChestRemaining <= 7200L && ServiceLocator.getItemRepository().findItem("waterChest2ndPart") == null) {
            ServiceLocator.getItemRepository().addItem(9999, "waterChest2ndPart", System.currentTimeMillis() / 1000L + this.waterChestRemaining, 1000, true, "events/event_waterChest.png", null);
        }
    }

    /**
     * Shows the payment warning when at least 10 buildings with positive profit are not in state 1
     * and more than half of them are counted as can-pay. For example, 7 of 12 gives 0.58, which
     * turns it on. The repair warning needs more than 3 broken buildings and is hidden while the
     * payment warning shows.
     */
    public void updateHud() {
        boolean redBoard = false;
        final int brokenBuildings = (int) AchievementManager.getInstance().getCounter("count_broken_buildings");
        final int paintedToRed = (int) AchievementManager.getInstance().getCounter("count_can_pay_buildings");
        int buildings = 0;
        final ArrayList<Building> buildingObjects = ServiceLocator.getMapController().getObjects().getObjects();
        for (final Building building : buildingObjects) {
            if (building.getProfit() > 0) {
                if (building.getState() != 1) {
                    ++buildings;
                }
            }
        }
        if (buildings >= 10) {
            final float percentRed = (float) paintedToRed / buildings;
            if (percentRed > 0.5f) {
                redBoard = true;
            }
        }
        if (redBoard) {
            IslandScene.getInstance().getShopPanel().showPaymentWarning();
        } else {
            IslandScene.getInstance().getShopPanel().hidePaymentWarning();
        }
        if (brokenBuildings > 3) {
            if (redBoard) {
                IslandScene.getInstance().getShopPanel().hideRepairWarning();
            } else {
                IslandScene.getInstance().getShopPanel().showRepairWarning();
            }
        } else {
            IslandScene.getInstance().getShopPanel().hideRepairWarning();
        }
    }

    /**
     * The count is read once before the loop, so updatables added during update2 wait until the
     * next frame.
     */
    public void updateEntities(final float deltaTime) {
        for (int i = 0, numUpdatables = this.updatables.size(); i < numUpdatables; ++i) {
            final Updatable u = this.updatables.get(i);
            u.update2(deltaTime);
        }
        this.staffController.update(deltaTime);
    }

    public void resetStaffGroups() {
        this.staffController.resetAllGroups();
    }

    /**
     * Picks a random cell of the target building's cell list as an absolute grid point. The target
     * is the focus building unless it is in state 2, else a random productive building; returns
     * null when neither exists.
     */
    public ShortPoint findRandomSpawnPoint() {
        Building targetBuilding = null;
        if (this.focusBuilding != null && this.focusBuilding.getState() != 2) {
            targetBuilding = this.focusBuilding;
        }
        if (targetBuilding == null) {
            targetBuilding = this.getRandomProductiveBuilding();
        }
        if (targetBuilding == null) {
            return null;
        }
        final ShortPoint targetPos = targetBuilding.getGridPosition();
        final ArrayList<ShortPoint> footprint = targetBuilding.getCells();
        final int n = footprint.size();
        final int idx = (int) (Math.random() * n);
        final ShortPoint adj = footprint.get(idx);
        return new ShortPoint(targetPos.x + adj.x, targetPos.y + adj.y);
    }

    /**
     * Run on NotifyDetailChanged: every layout reloads, then staff is recounted if resources are
     * ready, or all staff and visitors are removed if not.
     */
    public void refreshBuildings() {
        for (final Building b : this.buildings.getObjects()) {
            b.reloadLayout();
        }
        if (ServiceLocator.getResourceLoader().isReady()) {
            this.staffController.refreshStaffCount();
        } else {
            this.staffController.removeAllStaff();
            this.staffController.removeAllVisitorActors();
        }
    }

    /**
     * Places count random buildings in state 3 on free terrain-type-1 cells outside the tutorial
     * target. Each iteration keeps drawing a random cell and kind until one fits, so the loop only
     * ends once every building is placed.
     */
    public void spawnRandomBuildings(final int count) {
        final ArrayList<String> keys = new ArrayList<>(ServiceLocator.getKeyValueStore().getBuildingNames());
        final int numKeys = keys.size();
        final GridState gstate = ServiceLocator.getGridState();
        for (int i = 0; i < count; ++i) {
            boolean found = false;
            do {
                final int x = (int) (Math.random() * this.gridWidth);
                final int y = (int) (Math.random() * this.gridHeight);
                if (gstate.getTerrainType(x, y) != 1) {
                    continue;
                }
                if (TutorialManager.getInstance().isTapOnTarget(x, y)) {
                    continue;
                }
                if (this.getTileAt(x, y) != null) {
                    continue;
                }
                final int idx = (int) (Math.random() * numKeys);
                final Building obj = this.getObjectByName(keys.get(idx));
                if (!this.isAreaFree(x, y, obj.getSize())) {
                    continue;
                }
                obj.moveTo(x, y);
                this.removeObject(obj);
                obj.setState(3);
                found = true;
            } while (!found);
        }
    }

    /**
     * Unlike canPlaceAt, this lets the square reach the last column and row (x + size may equal
     * gridWidth) and ignores terrain and openness; only emptiness counts.
     */
    private boolean isAreaFree(final int x, final int y, final int size) {
        if (x < 0 || y < 0 || x + size > this.gridWidth || y + size > this.gridHeight) {
            return false;
        }
        for (int xx = x; xx < x + size; ++xx) {
            for (int yy = y; yy < y + size; ++yy) {
                if (this.cells[xx][yy] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public MapTouchLayer getMapView() {
        return this.scene;
    }

    @Override
    public boolean containsPoint(final org.cocos2d.m.d fromPositionConverted) {
        this.selectedBuilding = null;
        final Building b = this.getObjectAt(fromPositionConverted);
        if (b != null) {
            this.selectedBuilding = b;
            return true;
        }
        return false;
    }

    @Override
    public void swimAnimName() {
        final BuildingActions lm = ServiceLocator.getMapController().getLayerManager();
        final int mode = PlacementController.getInstance().getMode();
        boolean live = false;
        if (mode == 3 || mode == 5) {
            live = true;
        }
        if (this.selectedBuilding != null) {
            boolean isAvailableContract = false;
            if (this.selectedBuilding.isContractBuilding() && ((ContractBuilding) this.selectedBuilding).hasContract()) {
                isAvailableContract = true;
            }
            if (ServiceLocator.getGameController().isDirty()) {
                if (this.selectedBuilding.getStatus() == 7) {
                    ServiceLocator.getMapController().getLayerManager().wakeBuilding(this.selectedBuilding);
                    this.selectedBuilding.setStatus(0);
                } else {
                    this.selectedBuilding.onClick();
                }
            } else if (isAvailableContract) {
                this.selectedBuilding.onClick();
            } else if (lm.canCollect(this.selectedBuilding)) {
                lm.collect(this.selectedBuilding);
                if (!TutorialManager.getInstance().isOver()) {
                    final int step = TutorialManager.getInstance().getCurrentStepId();
                    if (step == 6) {
                        TutorialManager.getInstance().advanceStep();
                    } else if (step == 7) {
                        this.redraw();
                        TutorialManager.getInstance().advanceStep();
                    }
                }
            } else if (!this.selectedBuilding.isSelectable()) {
                this.selectedBuilding.onClick();
            } else if (!live && mode != 4) {
                if (!this.selectedBuilding.isPlant() && !this.selectedBuilding.isMonument() && !this.selectedBuilding.isPresent()) {
                    BuildingWindow.open(this.selectedBuilding);
                } else {
                    SoundManager.playEffect(R.raw.mouse_click);
                    lm.showContextMenu(this.selectedBuilding);
                }
            }
        }
    }

    @Override
    public PersonController getCamera() {
        return this.staffController;
    }

    @Override
    public BuildingEffects getTileLayer() {
        return this.specialBuildingHandler;
    }

    static {
        // The two cells indexOfTile rejects besides the reserved block.
        exclusionPointA = new ShortPoint(42, 72);
        exclusionPointB = new ShortPoint(42, 71);
        neighborDx = new int[]{-1, 1, 0, 0};
        neighborDy = new int[]{0, 0, -1, 1};
        IslandMap.autoSaveTimer = 0.0f;
        IslandMap.lastLevel = -1;
    }
}
