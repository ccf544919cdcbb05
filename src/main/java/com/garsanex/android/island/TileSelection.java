/*
 * Collects grid points for a tile selection from single cells or inclusive row and column ranges,
 * taking each point object from PointPool. getPoints returns the live list, not a snapshot.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.util.PointPool;

import java.util.ArrayList;

public class TileSelection
{
    private ArrayList<ShortPoint> points;

    public ArrayList<ShortPoint> getPoints()
    {
        return points;
    }

    public TileSelection()
    {
        points = new ArrayList<ShortPoint>();
    }

    public void addPoint(ShortPoint cell)
    {
        points.add(PointPool.copyPoint(cell));
    }

    public void addPointAt(int x, int y)
    {
        points.add(PointPool.obtainPoint(x, y));
    }

    public void addHorizontalRange(int y, int firstX, int lastX)
    {
        // Reversed ends are swapped, so addHorizontalRange(4, 5, 2) adds (2,4), (3,4), (4,4) and
        // (5,4).
        if (firstX > lastX)
        {
            int tmp = lastX;
            lastX = firstX;
            firstX = tmp;
        }

        for (int xx = firstX; xx <= lastX; xx++)
        {
            points.add(PointPool.obtainPoint(xx, y));
        }
    }

    public void addVerticalRange(int x, int firstY, int lastY)
    {
        if (firstY > lastY)
        {
            int tmp = lastY;
            lastY = firstY;
            firstY = tmp;
        }

        // Both ends are included, so equal ends add exactly one point.
        for (int yy = firstY; yy <= lastY; yy++)
        {
            points.add(PointPool.obtainPoint(x, yy));
        }
    }
}
