package com.garsanex.android.island;

import com.garsanex.android.island.building2.IslandMap;

import java.util.ArrayList;

/**
 * Handles placed roads, plus the cell indicators for slots being planned. activeRoads holds every
 * planned slot; pendingRoads holds only the ones added since the last clearPendingRoads.
 */
public class RoadManager
{
    private IslandMap map;
    private ArrayList<Road> roads;
    private ArrayList<CellIndicator> activeRoads;
    private ArrayList<CellIndicator> pendingRoads;
    private IslandObject cursor;


    public RoadManager(IslandMap aMap)
    {
        map = aMap;
        roads = new ArrayList<Road>(100);
        activeRoads = new ArrayList<CellIndicator>(100);
        pendingRoads = new ArrayList<CellIndicator>(50);
    }

    public IslandObject getCursor()
    {
        IslandObject res;

        if (cursor != null)
        {
            res = cursor;
        }
        else
        {
            res = new ArrowSprite(map);
            res.sprite.setVisible(false);
            IslandUtils.startBlink(res.sprite);
            cursor = res;
        }

        return res;
    }

    /**
     * Fails if no cursor was created through getCursor.
     */
    public void destroyCursor()
    {
        cursor.detach();
        cursor = null;
    }

    public ArrayList<Road> getRoads()
    {
        return roads;
    }


    public void updateRoads()
    {
        for (Road r : roads)
        {
            r.detach();
        }

        roads.clear();
    }

    public void updateRoadAt(int x, int y)
    {
        IslandObject entity = map.getTileAt(x, y);

        if (entity != null)
        {
            if (entity instanceof Road)
            {
                Road road = (Road) entity;
                road.clearSprites();
            }
        }
    }

    public void updateNeighbours(Road road)
    {
        ShortPoint cell = road.getCell();

        updateRoadAt(cell.x + 1, cell.y);
        updateRoadAt(cell.x - 1, cell.y);
        updateRoadAt(cell.x, cell.y + 1);
        updateRoadAt(cell.x, cell.y - 1);
    }

    /**
     * Places a road only on a cell with no building there. Returns null otherwise. Neighbours are
     * refreshed before this cell so every affected sprite mask matches the new layout.
     */
    public Road placeRoad(ShortPoint cell)
    {
        Road road = null;
        IslandObject occupier = map.getBuildingAt(cell);

        if (occupier == null)
        {
            road = new Road(map);
            road.setCell(cell);
            roads.add(road);
            map.removeTile(road);
            updateNeighbours(road);
            updateRoadAt(cell.x, cell.y);
        }

        return road;
    }

    /**
     * The parameter shadows the field, so this.roads is the manager's list. Each neighbour is
     * refreshed after its road is detached.
     */
    public void removeRoads(ArrayList<Road> roads)
    {
        for (Road road : roads)
        {
            map.lockTile(road);
            road.detach();
            this.roads.remove(road);
            updateNeighbours(road);
        }
    }

    public ArrayList<Road> placeRoads(TileSelection selection)
    {
        ArrayList<Road> placedRoads = new ArrayList<Road>(selection.getPoints().size());
        Road road;

        for (ShortPoint cell : selection.getPoints())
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
        IslandObject tile = map.getTileAt(x, y);

        return (tile != null && tile instanceof Road);
    }

    public boolean hasAdjacentRoad(ShortPoint cell)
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

    /**
     * False when nothing is planned. With more than 3 existing roads, at least one planned slot
     * must touch an existing road. With 3 or fewer, any plan is allowed.
     */
    public boolean canConnectRoad()
    {
        boolean canConnect;

        if (activeRoads.size() < 1)
        {
            canConnect = false;
        }
        else
        {
            canConnect = true;

            if (roads.size() > 3)
            {
                for (CellIndicator indicator : activeRoads)
                {
                    ShortPoint cell = indicator.getCell();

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

    public void addRoadSlot(CellIndicator child)
    {
        activeRoads.add(child);
        pendingRoads.add(child);
    }

    public void removeRoadSlot(CellIndicator water)
    {
        activeRoads.remove(water);
        map.recycleCellOverlay(water);
    }

    public boolean hasRoadSlotAt(ShortPoint cell)
    {
        boolean exists;

        for (CellIndicator road : activeRoads)
        {
            ShortPoint existingSlotCell = road.getCell();

            if (existingSlotCell.x == cell.x && existingSlotCell.y == cell.y)
            {
                exists = true;
                return exists;
            }
        }

        exists = false;
        return exists;
    }

    /**
     * Skips blocked, out-of-bounds and already planned cells, so the same cell is never planned
     * twice.
     */
    public void tryPlaceRoad(ShortPoint cell)
    {
        if (map.getPathFinder().isBlocked(cell.x, cell.y) ||
                !map.isInBounds(cell.x, cell.y) ||
                hasRoadSlotAt(cell))
        {
            return;
        }

        int cellType = 0;
        CellIndicator item = map.obtainCellOverlay(cell.x, cell.y, cellType);
        addRoadSlot(item);
    }

    public void tryPlaceRoads(TileSelection selection)
    {
        for (ShortPoint cell : selection.getPoints())
        {
            tryPlaceRoad(cell);
        }
    }

    public void setRoadsIndex(int index)
    {
        for (CellIndicator road : activeRoads)
        {
            road.setCellType(index);
        }
    }

    public void clearPendingRoads()
    {
        pendingRoads.clear();
    }

    public void removePendingRoads()
    {
        for (CellIndicator road : pendingRoads)
        {
            removeRoadSlot(road);
        }

        pendingRoads.clear();
    }

    public void removeAllRoads()
    {
        // Iterates over a copy because removeRoadSlot removes from activeRoads.
        for (CellIndicator road : (ArrayList<CellIndicator>) activeRoads.clone())
        {
            removeRoadSlot(road);
        }

        pendingRoads.clear();
    }

    /**
     * Turns every planned slot into a road, staggering animations by 0.1 s each: the third road
     * starts at 0.2 s. placeRoad returns null on an occupied cell, so slots must only sit on free
     * cells.
     */
    public void collectRoads()
    {
        int delay = 0;

        for (CellIndicator road : activeRoads)
        {
            ShortPoint cell = road.getCell();
            Road placedRoad = placeRoad(cell);

            //noinspection MagicNumber
            placedRoad.playAnimation(delay * .1f, true);
            delay++;
        }

        if (activeRoads.size() > 0)
        {
            AchievementManager.getInstance().increaseCounter(activeRoads.size(), "count_road");

            //noinspection MagicNumber
            SoundManager.playEffect(R.raw.click_to_collect_profit);
        }

        removeAllRoads();
    }

    public void clearRoads()
    {
        removeAllRoads();
    }
}
