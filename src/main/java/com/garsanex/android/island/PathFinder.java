/*
 * Finds tile paths on a LogicMap by breadth-first search over the four orthogonal neighbours, with
 * passability set by a pattern type and by whether the tile's region is unlocked. One PathNode per
 * tile records the search step and the parent tile; the node grid is shared across calls, so each
 * search resets the steps it set to -1 before returning. findPath spreads from a start tile to an
 * end tile inside a growing bounding box, while findPathFromSources spreads from several entry
 * tiles until it reaches a road. findPathFrom and findPathToRoadFrom forward to these two.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.util.Pools;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.LinkedList;

public class PathFinder
{
	private class PathNode
	{
		/**
		 * steps -1 means not reached and 0 marks a start tile, which ends the backtrack; parentRow
		 * and parentCol name the tile this one was reached from.
		 */
		short parentRow;
		short parentCol;
		short steps = -1;
	}
	
	/**
	 * Indexed [row][col] with sizes width by height, matching the bounds checks in isPassable.
	 */
	PathNode nodes[][];
	
	LogicMap grid;
	
	/**
	 * Index i gives the offsets (dRow[i], dCol[i]): row -1, row +1, col -1, col +1.
	 */
	private static int dRow[] = { -1, 1, 0, 0};
    private static int dCol[] = { 0, 0, -1, 1};
    
	public PathFinder(LogicMap islandMap)
	{
		grid = islandMap;
		nodes = new PathNode[grid.getWidth()][grid.getHeight()];
		for (int i = 0; i < grid.getWidth(); i++)
			for (int j = 0; j < grid.getHeight(); j++)
				nodes[i][j] = new PathNode();
	}

	private boolean isPassable(int row, int col, int patternType)
	{
		return isPassable(row, col, patternType, false);
	}
	
	/**
	 * Out-of-range tiles are never passable, and a tile in a locked region fails unless
	 * ignoreCellCount is set; an unknown pattern type passes every in-range tile that got past the
	 * region check.
	 */
	private boolean isPassable(int row, int col, int patternType, boolean ignoreCellCount)
	{
		if (row < 0 || col < 0 ||
				row >= grid.getWidth() || col >= grid.getHeight())
		{
			return false;
		}
        RegionService gridState = ServiceLocator.getRegions();
		
		if (!ignoreCellCount && !gridState.regionIsUnlocked(gridState.regionAt(row, col)))
			return false;
		
		MapObject obj = grid.objectAt(row, col);
		
		// 0 - empty tile
		// 1 - road
		// 2 - empty tile or road
		// 3 - empty tile or road with cell index 1
		// 4 - cell index 2, or empty tile or road
		// 5 - cell index 2 only
		
		switch (patternType)
		{
		case 0:
		{
			if (obj != null)
				return false;
			else
				return true;
		}
		case 1:
		{
			if (obj != null && obj instanceof RoadCell)
				return true;
			else
				return false;
		}
		case 2:
		{
			if (obj != null && ! (obj instanceof RoadCell))
				return false;
			else
				return true;
		}
		case 3:
		{
			// Besides being empty or road, the tile's region type must be 1.
			if (obj != null && ! (obj instanceof RoadCell)
					|| gridState.regionTypeAt(row, col) != 1)
				return false;
			else
				return true;
		}
		case 4:
		{
			// Region type 2 accepts the tile whatever object stands on it.
			if (gridState.regionTypeAt(row, col) == 2)
				return true;
			else 
				if (obj != null && ! (obj instanceof RoadCell))
					return false;
				else
					return true;
		}
		case 5:
		{
			if (gridState.regionTypeAt(row, col) == 2)
				return true;
			else
				return false;
		}
		default:
			break;
		}
		
		return true;
	}
	
	public RoadPath findPath(int endRow, int endCol, int startRow, int startCol, int patternType)
	{
		return findPath(endRow, endCol, startRow, startCol, patternType, false);
	}
	
	// the search spreads out from the start tile; the returned path runs from the end tile back to the start tile
	public RoadPath findPath(int endRow, int endCol, int startRow, int startCol, int patternType, boolean ignoreCellCount)
	{
		// Both ends must pass the same test as the tiles between, so a start on a building under
		// pattern 0 gives null.
		if (!isPassable(startRow, startCol, patternType, ignoreCellCount))
		{
			return null;
		}
		
		if (!isPassable(endRow, endCol, patternType, ignoreCellCount))
		{
			return null;
		}
		
		// растянутый блок
		// left <= row <= right
		// up <= col <= down
		short left = (short) startRow;
		short right = (short) startRow;
		short up = (short) startCol;
		short down = (short) startCol;
		
		boolean incOccurred = true;
		short currStep = 0;
		
		nodes[startRow][startCol].steps = 0;
		
		// Each round expands only tiles reached in the previous round, so steps holds the distance
		// from the start; rounds stop once the end has a step or a round reaches nothing new.
		// Example: start (2,2) and end (2,4) on open tiles with pattern 0 give (2,3) step 1 in
		// round 1 and (2,4) step 2 in round 2.
		while (incOccurred && nodes[endRow][endCol].steps == -1)
		{
			currStep ++;
			incOccurred = false;
			
			// up widens only after the round while left, right and down change at once; tiles
			// added this round carry step currStep, so scanning them in the same round expands
			// nothing.
			short upNew = up;
			
			for (short col = up; col < grid.getHeight() && col < down + 1; col++)
			{
				for (short row = left; row < grid.getWidth()  && row < right + 1; row++)
				{
					if (nodes[row][col].steps == currStep - 1)
					{
						for (int i = 0; i < 4; i++)
						{
							int newRow = row + dRow[i];
							int newCol = col + dCol[i];
							
							if (!isPassable(newRow, newCol, patternType, ignoreCellCount))
								continue;
							
							if (nodes[newRow][newCol].steps > -1)
								continue;
							
							if (newRow < left)
								left = (short)newRow;
							else if (right < newRow)
								right = (short)newRow;
							
							if (newCol < upNew)
								upNew = (short)newCol;
							else if (down < newCol)
								down = (short)newCol;
							
							
							nodes[newRow][newCol].steps = currStep;
							nodes[newRow][newCol].parentRow = row;
							nodes[newRow][newCol].parentCol = col;
							
							incOccurred = true;
						}
					}
				}
			}
			
			up = upNew;
		}
		
		RoadPath sel = null;
		if (nodes[endRow][endCol].steps == -1)			// не смогли достичь
		{														// убрать рамку
			for (short col = up; col < grid.getHeight() && col < down + 1; col++)
			{
				for (short row = left; row < grid.getWidth()  && row < right + 1; row++)
				{
					nodes[row][col].steps = -1;
				}
			}
			
			sel = null;
		}
		else
		{
			// A pooled path filled from the end tile back along parents, so the example yields
			// (2,4), (2,3), (2,2); when start equals end the loop is skipped and only the start is
			// added.
			sel = Pools.getPath();
			
			PathNode currNode = nodes[endRow][endCol];
			while (currNode.steps!= 0)
			{
				sel.addCoord(endRow, endCol);
				
				endRow = currNode.parentRow;
				endCol = currNode.parentCol;
				
				currNode = nodes[endRow][endCol];
			}
			sel.addCoord(startRow, startCol);
			
			for (short col = up; col < grid.getHeight() && col < down + 1; col++)
			{
				for (short row = left; row < grid.getWidth()  && row < right + 1; row++)
				{
					nodes[row][col].steps = -1;
				}
			}
		}
		
		
		
		return sel;

	}
	
	/**
	 * Clears every tile, unlike the box cleanup in findPath; findPathFromSources uses it because
	 * its search keeps no box.
	 */
	public void resetNodes()
	{
		for (int i = 0; i < grid.getWidth(); i++)
			for (int j = 0; j < grid.getHeight(); j++)
			{
				nodes[i][j].steps = -1;
			}
			
	}
	
	
	/**
	 * Searches under pattern 3 from all passable sources at once and stops at the first road tile
	 * reached, skipping the avoidSize square whose top-left is (avoidRow, avoidCol), so size 0
	 * avoids nothing. Returns null when no source passes or no road is reached.
	 */
	public RoadPath findPathFromSources(ArrayList<CellCoord> sources, int avoidRow, int avoidCol, int avoidSize)
	{
		boolean hasPassable = false;
		
		for (CellCoord pt : sources)
		{
			if (isPassable(pt.x, pt.y, 3))
			{
				hasPassable = true;
				break;
			}
		}
		
		if (!hasPassable)
			return null;
		
		LinkedList<CellCoord> currNodes = new LinkedList<CellCoord>();
		
		for (CellCoord shortPoint : sources)
		{
			CellCoord currPt = new CellCoord(shortPoint.x, shortPoint.y);
			if (isPassable(currPt.x, currPt.y, 3))
			{
				nodes[currPt.x][currPt.y].steps = 0;
				currNodes.add(new CellCoord(shortPoint));
			}
		}
		
		// now breadth first search
		
		boolean pathExists = false;
		CellCoord intersectingNode = null;
		
		while (!pathExists && currNodes.size() > 0)
		{
			// Reset to 1 for every tile, so steps here only separates sources (0) from reached
			// tiles; the first-in, first-out queue still makes the road found one with the fewest
			// moves from a source.
			short currStep = 1;
			short row = currNodes.get(0).x;
			short col = currNodes.get(0).y;
			currNodes.removeFirst();
			
			for (int i = 0; i < 4; i++)
			{
				int newRow = row + dRow[i];
				int newCol = col + dCol[i];
				
				if (newRow < 0 || newCol < 0 || newRow >= nodes.length || newCol >= nodes[0].length)
					continue;
				
				if (nodes[newRow][newCol].steps > -1)
					continue;
				
				// With avoid (5,5) and size 2, the tiles (5,5), (5,6), (6,5) and (6,6) are
				// skipped.
				if (avoidRow <= newRow && newRow < avoidRow + avoidSize &&
						avoidCol <= newCol && newCol < avoidCol + avoidSize)
				{
					continue;
				}

				
				if (!isPassable(newRow, newCol, 3))
					continue;

                nodes[newRow][newCol].steps = currStep;
                nodes[newRow][newCol].parentRow = row;
                nodes[newRow][newCol].parentCol = col;

                currNodes.add(new CellCoord(newRow, newCol));

                MapObject obj = grid.objectAt(newRow, newCol);
                if (obj != null && obj instanceof RoadCell)
                {
                    pathExists = true;
                    intersectingNode = new CellCoord(newRow, newCol);
                    break;
                }
			}
		}
		
		if (!pathExists)
		{
			resetNodes();
			return null;
		}
		
		// A new RoadPath, not a pooled one as in findPath, listing the road tile first and the
		// source last.
		RoadPath sel = new RoadPath();
		PathNode currNode = nodes[intersectingNode.x][intersectingNode.y];
		while (currNode.steps != 0)
		{
			sel.addCoord(intersectingNode);
			short row = currNode.parentRow;
			short col = currNode.parentCol;
			intersectingNode.x = row;
			intersectingNode.y = col;
			currNode = nodes[intersectingNode.x][intersectingNode.y];
		}
		sel.addCoord(intersectingNode);
		
		resetNodes();
		return sel;
			
	}

	/**
	 * The first pair goes to findPath as its end and the second as its start, so the returned path
	 * begins at (x1, y1).
	 */
	public RoadPath findPathFrom(int x1, int y1, int x2, int y2, int pathType)
	{
		return findPath(x1, y1, x2, y2, pathType);
	}

	/**
	 * allowBlocked is passed as ignoreCellCount, letting the search cross locked regions.
	 */
	public RoadPath findPathFrom(int x1, int y1, int x2, int y2, int pathType, boolean allowBlocked)
	{
		return findPath(x1, y1, x2, y2, pathType, allowBlocked);
	}

	/**
	 * entries are the sources and (x, y, size) is the square the search avoids.
	 */
	public RoadPath findPathToRoadFrom(ArrayList<CellCoord> entries, int x, int y, int size)
	{
		return findPathFromSources(entries, x, y, size);
	}
}
