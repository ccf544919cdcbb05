/*
 * Declares the island map facade. It exposes view, camera, layer and path helpers, and looks up
 * tiles and Building objects by name, by grid coordinates or by a cocos2d point. It places, moves,
 * removes, locks and selects those objects, and it also clears, updates, resets and redraws the
 * whole map.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.PathFinder;
import com.garsanex.android.island.RoadManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BuildingActions;
import com.garsanex.android.island.npc.totem.BuildingEffects;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.building2.WonderGirlNpc;
import com.garsanex.android.island.building2.PersonController;

import java.util.ArrayList;

public interface MapController {

    MapTouchLayer getMapView();

    /**
     * The return types do not follow the getter names: this one returns WonderGirlNpc and
     * getCamera returns PersonController.
     */
    WonderGirlNpc getGridView();

    PersonController getCamera();

    BuildingActions getLayerManager();

    /**
     * Returns a RoadManager; the PathFinder type is returned by getRenderer instead.
     */
    RoadManager getPathFinder();

    PathFinder getRenderer();

    int getTileIndex(String key);

    /**
     * Point lookups and placements take the org.cocos2d.m.d type, while moveObject alone takes
     * org.cocos2d.m.f.
     */
    IslandObject getTileForPoint(org.cocos2d.m.d point);

    IslandObject getTileAt(int x, int y);

    boolean isInBounds(int x, int y);

    ObjectList<IslandObject> getTiles();

    ObjectList<Building> getObjects();

    Building getObjectAt(org.cocos2d.m.d point);

    Building getObjectByName(String name);

    TileSelection createTileRect(int x, int density, int zoom, int zOrder);

    /**
     * Places an object by point with a type, a subtype, an index, a rotation flag and a building
     * id string.
     */
    void addObject(org.cocos2d.m.d point, int type, int subType, int index, boolean rotated, String buildingId);

    void removeObject(Building building);

    int getTileCount();

    int getMaxTiles();

    int indexOfTile(IslandObject tile, boolean reverse);

    void lockTile(IslandObject tile);

    void unlockTile(IslandObject tile);

    void selectObject(Building building);

    ArrayList<Updatable> getLayers();

    /**
     * Takes a long delay, a unit position point and an effect name.
     */
    void notifyAt(long delay, org.cocos2d.m.d unitPos, String effectName);

    void placeTile(int type, String subType, String mapName, org.cocos2d.m.d point);

    void removeTile(IslandObject tile);

    void placeItem(int type, String subType, org.cocos2d.m.d point);

    /**
     * Spawns a whole list of RewardItem objects at one point.
     */
    void spawnItems(ArrayList<RewardItem> items, org.cocos2d.m.d point);

    void moveObject(Building building, org.cocos2d.m.f point);

    void clearMap();

    void updateMap();

    BuildingEffects getBuildingEffects();

    void resetMap();

    void redraw();

    boolean isLoaded();
}
