/*
 * Manages roads on a LogicMap in two stages: coloured preview slots while a path is being chosen,
 * and placed RoadCell objects. tryPlaceRoad and tryPlaceRoads add preview ColorCells to
 * activeRoads and to pendingRoads, the latest batch. removePendingRoads undoes that batch and
 * clearPendingRoads keeps it. canConnectRoad judges the preview, and collectRoads turns every
 * preview into a placed road, then drops all previews. Placing or removing a road refreshes its
 * four orthogonal neighbours. The one-line methods at the end are aliases for the main methods.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.LogicMap;

import java.util.ArrayList;

public class RoadManager
{
    private LogicMap map;
    private ArrayList<RoadCell> roads;
    /**
     * Preview slots currently on the map. pendingRoads holds the subset added since the last
     * clearPendingRoads, removePendingRoads or removeAllRoads.
     */
    private ArrayList<ColorCell> activeRoads;
    private ArrayList<ColorCell> pendingRoads;
    private MapObject cursor;


    public RoadManager(LogicMap aMap)
    {
        map = aMap;
        roads = new ArrayList<RoadCell>(100);
        activeRoads = new ArrayList<ColorCell>(100);
        pendingRoads = new ArrayList<ColorCell>(50);
    }

    public MapObject getCursor()
    {
        MapObject res;

        // The cursor is created on first request and reused until destroyCursor.
        if (cursor != null)
        {
            res = cursor;
        }
        else
        {
            res = new ArrowCell(map);
            cursor = res;
        }

        return res;
    }

    public void destroyCursor()
    {
        // Must follow getCursor, since cursor is dereferenced without a null check.
        cursor.removeSelf();
        cursor = null;
    }

    public ArrayList<RoadCell> getRoads()
    {
        return roads;
    }


    public void updateRoads()
    {
        // Calls removeSelf on each placed road, then empties the tracking list.
        for (RoadCell r : roads)
        {
            r.removeSelf();
        }

        roads.clear();
    }

    public void updateRoadAt(int x, int y)
    {
        MapObject entity = map.objectAt(x, y);

        // Only RoadCell occupants are redrawn; empty cells and other objects are skipped.
        if (entity != null)
        {
            if (entity instanceof RoadCell)
            {
                RoadCell road = (RoadCell) entity;
                road.updateRoad();
            }
        }
    }

    public void updateNeighbours(RoadCell road)
    {
        CellCoord cell = road.coord();

        updateRoadAt(cell.x + 1, cell.y);
        updateRoadAt(cell.x - 1, cell.y);
        updateRoadAt(cell.x, cell.y + 1);
        updateRoadAt(cell.x, cell.y - 1);
    }

    public RoadCell placeRoad(CellCoord cell)
    {
        RoadCell road = null;
        MapObject occupier = map.objectAt(cell);

        // Occupied cells are skipped and null is returned, so placeRoads collects only the roads
        // actually placed.
        if (occupier == null)
        {
            road = new RoadCell(map);
            road.setCoord(cell);
            roads.add(road);
            map.addObject(road);
            // The neighbours are refreshed and then the new cell, so both sides of each new join
            // redraw.
            updateNeighbours(road);
            updateRoadAt(cell.x, cell.y);
        }

        return road;
    }

    public void removeRoads(ArrayList<RoadCell> roads)
    {
        // A copy is iterated because the argument may be this.roads itself, which getRoads
        // returns. Removing from it while iterating would throw ConcurrentModificationException.
        for (RoadCell road : new ArrayList<RoadCell>(roads))
        {
            map.removeObject(road);
            road.removeSelf();
            this.roads.remove(road);
            // Neighbours refresh after the removal so they drop their join to the removed cell.
            updateNeighbours(road);
        }
    }

    public ArrayList<RoadCell> placeRoads(RoadPath selection)
    {
        ArrayList<RoadCell> placedRoads = new ArrayList<RoadCell>(selection.getCoords().size());
        RoadCell road;

        for (CellCoord cell : selection.getCoords())
        {
            road = placeRoad(cell);
            if (road != null)
            {
                placedRoads.add(road);
            }
        }

        return placedRoads;
    }

    public boolean isRoadAt(int x, int y)
    {
        MapObject tile = map.objectAt(x, y);

        return (tile != null && tile instanceof RoadCell);
    }

    public boolean hasAdjacentRoad(CellCoord cell)
    {
        int xx;
        int yy;
        boolean roadFound = false;

        int[] adjsX = {-1, 1, 0, 0};
        int[] adjsY = {0, 0, -1, 1};

        for (int i = 0; i < 4; i++)
        {
            xx = cell.x + adjsX[i];
            yy = cell.y + adjsY[i];

            if (isRoadAt(xx, yy))
            {
                roadFound = true;
                break;
            }
        }

        return roadFound;
    }

    public boolean canConnectRoad()
    {
        boolean canConnect;

        // With no previews the result is false. With up to 3 placed roads any preview passes; with
        // more, some preview must share an edge with a placed road. Example: 5 roads, one at
        // (4,2), previews at (2,2) and (3,2); (3,2) touches it, so the result is true.
        if (activeRoads.size() < 1)
        {
            canConnect = false;
        }
        else
        {
            canConnect = true;

            if (roads.size() > 3)
            {
                for (ColorCell indicator : activeRoads)
                {
                    CellCoord cell = indicator.coord();

                    if (hasAdjacentRoad(cell))
                    {
                        canConnect = true;
                        break;
                    }

                    canConnect = false;
                }
            }
        }

        return canConnect;
    }

    public void addRoadSlot(ColorCell child)
    {
        activeRoads.add(child);
        pendingRoads.add(child);
    }

    public void removeRoadSlot(ColorCell water)
    {
        activeRoads.remove(water);
        map.removeColorCell(water);
    }

    public boolean hasRoadSlotAt(CellCoord cell)
    {
        boolean exists;

        for (ColorCell road : activeRoads)
        {
            CellCoord existingSlotCell = road.coord();

            // Slots match by coordinates, so tryPlaceRoad never puts two previews on one cell.
            if (existingSlotCell.x == cell.x && existingSlotCell.y == cell.y)
            {
                exists = true;
                return exists;
            }
        }

        exists = false;
        return exists;
    }

    public void tryPlaceRoad(CellCoord cell)
    {
        if (!map.canPlaceRoadCellAt(cell.x, cell.y) ||
                hasRoadSlotAt(cell))
        {
            return;
        }

        int cellType = 0;
        ColorCell item = map.buildColorCell(cell.x, cell.y, cellType);
        addRoadSlot(item);
    }

    public void tryPlaceRoads(RoadPath selection)
    {
        for (CellCoord cell : selection.getCoords())
        {
            tryPlaceRoad(cell);
        }
    }

    public void setRoadsIndex(int index)
    {
        for (ColorCell road : activeRoads)
        {
            road.setCellColor(index);
        }
    }

    public void clearPendingRoads()
    {
        pendingRoads.clear();
    }

    public void removePendingRoads()
    {
        // Iterating pendingRoads is unaffected, because removeRoadSlot only edits activeRoads.
        for (ColorCell road : pendingRoads)
        {
            removeRoadSlot(road);
        }

        pendingRoads.clear();
    }

    public void removeAllRoads()
    {
        // A clone is iterated because removeRoadSlot removes entries from activeRoads.
        for (ColorCell road : (ArrayList<ColorCell>) activeRoads.clone())
        {
            removeRoadSlot(road);
        }

        pendingRoads.clear();
    }

    public void collectRoads()
    {
        int delay = 0;

        for (ColorCell road : activeRoads)
        {
            CellCoord cell = road.coord();
            // Construction animations are staggered by 0.1 per road, so the first three get 0, 0.1
            // and 0.2.
            RoadCell placedRoad = placeRoad(cell);

            //noinspection MagicNumber
            placedRoad.animationConstructApply(delay * .1f, true);
            delay++;
        }

        if (activeRoads.size() > 0)
        {
            // The achievement count uses the number of previews, and the sound plays only when
            // there was at least one.
            AchievementsLogic.sharedLogic().addValue(activeRoads.size(), "count_road");

            //noinspection MagicNumber
            SoundSystem.playSound(R.raw.click_to_collect_profit);
        }

        // All previews are removed after becoming roads, which leaves both preview lists empty.
        removeAllRoads();
    }

    public void clearRoads()
    {
        removeAllRoads();
    }

    public MapObject createRoadBuilderCell() { return getCursor(); }
    public void removeRoadBuilderCell() { destroyCursor(); }
    public void ghostRoadAddCoord(CellCoord coord) { tryPlaceRoad(coord); }
    public void ghostRoadAddPath(RoadPath path) { tryPlaceRoads(path); }
    public boolean ghostRoadCanBuild() { return canConnectRoad(); }
    public void ghostRoadSetColor(int color) { setRoadsIndex(color); }
    public void ghostRoadApply() { collectRoads(); }
    public void ghostRoadApplyLast() { clearPendingRoads(); }
    public void ghostRoadReject() { clearRoads(); }
    public void ghostRoadRejectLast() { removePendingRoads(); }
    public RoadCell addRoadCell(CellCoord coord) { return placeRoad(coord); }
    public ArrayList<RoadCell> addRoad(RoadPath path) { return placeRoads(path); }
    public ArrayList<RoadCell> allCells() { return getRoads(); }
    public void removeAllCells() { updateRoads(); }
    public void removeRoadCells(ArrayList<RoadCell> cells) { removeRoads(cells); }
}
