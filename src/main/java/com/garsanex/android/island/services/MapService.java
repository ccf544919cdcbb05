/*
 * Declares operations on the active map. These cover adding, marking, removing and hit-testing
 * objects and buildings, placement checks and available cells, road path finding, showing bonuses,
 * drops and arrows at CGPoint positions, and access to controllers and subsystems.
 * registerBuildingFactory stores BuildingFactory objects under a name, and createBuilding builds
 * from a string parameter.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.Map;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.PathFinder;
import com.garsanex.android.island.RoadManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.BuildingFactory;
import com.garsanex.android.island.map.MapController;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.map.Totems.TotemSystem;
import com.garsanex.android.island.map.WonderGirl;

import java.util.ArrayList;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public interface MapService {

    void addBuilding(Building building);

    boolean buildingsVisible();

    void registerBuildingFactory(String name, BuildingFactory factory);

    Map getGraphicsMap();

    MapObjectCollection<Building> getBuildings();

    WonderGirl getWonderGirlInCurPart();

    MapObjectCollection<MapObject> getLandObjects();

    ArrayList<MapSecondaryObject> getSecondaries();

    RoadManager getRoadManager();

    boolean isBuildingExistsByName(String name, boolean full, boolean isSwooping);

    int countBuildingsByName(String name);

    int countBuildingsByName(String name, boolean ignoreDecorations);

    /**
     * markObject, markedCount, removeAllMarkedObjects and unmarkAllObjects work on one marked set,
     * so marking and removal are separate steps.
     */
    void markObject(MapObject obj);

    void removeAllMarkedObjects();

    void removeObject(MapObject obj);

    void addObject(MapObject obj);

    void breakAllBuildings();

    int markedCount();

    void unmarkAllObjects();

    Building hitTestBuilding(CGPoint coords);

    MapObject hitTestDestroy(CGPoint coords);

    int getMapIndex();

    MapController getController();

    TotemSystem getTotemSystem();

    void clearAvailableCells();

    void makeAvailableCells(Building building);

    MapObject objectAt(int posx, int posy);

    /**
     * Checks a rectangle given by an integer grid origin and size, while canPlaceRoadCellAt tests
     * a single cell.
     */
    boolean canPlaceObjectAt(int posx, int posy, int width, int height);
    boolean canPlaceRoadCellAt(int posx, int posy);

    PathFinder getPathFinder();

    /**
     * Unlike the other placement checks this returns an int, not a boolean, so callers must read
     * the result as a code.
     */
    int canPlaceBuilding(MapObject object, boolean shouldGoHome);

    RoadPath buildPathFrom(int fromx, int fromy, int tox, int toy);

    boolean canAddBuilding(int nIndex);

    /**
     * Like buildPathFrom but with an extra pathWidth argument.
     */
    RoadPath findPathFromCoord(int startX, int starty, int endX, int endY, int pathWidth);

    void showArrow(Building select, CGSize size);

    void removeArrow();

    /**
     * The longer overload adds two indexes, a building id and an extra value; both overloads can
     * remove other bonuses and tag the display with bonusType.
     */
    void showBonusAtPosition(CGPoint pos, int valueInt, int index, int index2, int buildingId, int extraValue, boolean removeOtherBonuses, String bonusType);

    void showBonusAtPosition(CGPoint point, int value, int posX, int posY, boolean removeOtherBonuses, String bonusType);

    void showBonuses(ArrayList<BonusDropItem> buffs, CGPoint coord);

    void showClickableDrop(int value, String type, String effect, CGPoint pos);

    /**
     * This variant shows an icon instead of a value and routes touches to the given
     * MapTouchDelegate.
     */
    void showClickableDrop(String icon, CGPoint pos, MapTouchDelegate delegate);

    Building createBuilding(String param);

    /**
     * Takes a value, type and position like showClickableDrop but no effect string.
     */
    void showClickableDrop2(int value, String type, CGPoint pos);

    void showClickablePursuitPoints(long pursuitPointsCount, CGPoint pos, String stateId);

    PersonController getPersonController();
}
