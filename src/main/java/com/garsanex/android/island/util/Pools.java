/*
 * Recycles CellCoord and RoadPath objects through two static cocos2d OneClassPool instances, so
 * callers can reuse them instead of allocating new ones. A path from getPath owns the coordinates
 * in its list. Freeing the path returns each of those coordinates to the coordinate pool and
 * empties the list, so callers must not keep or separately free coordinates that a freed path
 * held.
 */
package com.garsanex.android.island.util;

import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.RoadPath;

import java.util.ArrayList;

import org.cocos2d.utils.pool.OneClassPool;

public class Pools {
    private static final OneClassPool<CellCoord> cellpool = new OneClassPool<CellCoord>() {
        protected CellCoord allocate() {
            return new CellCoord();
        }
    };

    public static CellCoord getCoord() {
        return cellpool.get();
    }

    /**
     * Coordinates are narrowed to short, so values outside -32768..32767 wrap; for example, 40000
     * becomes -25536.
     */
    public static CellCoord getCoord(int x, int y) {
        CellCoord obj = cellpool.get();
        obj.x = (short) x;
        obj.y = (short) y;
        return obj;
    }

    public static CellCoord getCoord(CellCoord src) {
        CellCoord obj = cellpool.get();
        obj.x = src.x;
        obj.y = src.y;
        return obj;
    }

    public static void free(CellCoord obj) {
        cellpool.free(obj);
    }

    private static final OneClassPool<RoadPath> pathpool = new OneClassPool<RoadPath>() {
        protected RoadPath allocate() {
            return new RoadPath();
        }
    };

    public static RoadPath getPath() {
        return pathpool.get();
    }

    public static void free(RoadPath path) {
        ArrayList<CellCoord> oldCoords = path.getCoords();
        int count = oldCoords.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Pools.free(oldCoords.get(i));
            }

            oldCoords.clear();
        }
        pathpool.free(path);
    }
}
