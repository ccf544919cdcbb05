/*
 * Collects an ordered list of grid coordinates for a road, each obtained from Pools, from single
 * points or from straight horizontal or vertical runs. getCoords returns the live list itself, so
 * callers see and can change later additions.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.util.Pools;

import java.util.ArrayList;

public class RoadPath
{
	private ArrayList<CellCoord> _coords = new ArrayList<CellCoord>();
	
	public ArrayList<CellCoord> getCoords()
	{
		return _coords;
	}

	public void addCoord(CellCoord coord)
	{
		_coords.add(Pools.getCoord(coord));
	}

	public void addCoord(int x, int y)
	{
		_coords.add(Pools.getCoord(x, y));
	}

	/**
	 * The endpoints are swapped so the loop always runs upward, and both ends are included: y 2,
	 * xStart 5, xEnd 3 adds (3,2), (4,2), (5,2).
	 */
	public void addHorizontalPath(int y, int xStart, int xEnd)
	{
		if (xStart > xEnd)
		{
			int tmp = xStart;
			xStart = xEnd;
			xEnd = tmp;
		}
		for (int x = xStart; x <= xEnd; x++)
			_coords.add(Pools.getCoord(x, y));
	}

	/**
	 * Same as addHorizontalPath along a column: yStart 1, yEnd 1 adds the single cell (x,1).
	 */
	public void addVerticalPath(int x, int yStart, int yEnd)
	{
		if (yStart > yEnd)
		{
			int tmp = yStart;
			yStart = yEnd;
			yEnd = tmp;
		}
		for (int y = yStart; y <= yEnd; y++)
			_coords.add(Pools.getCoord(x, y));
	}
}
