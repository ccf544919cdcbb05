/*
 * A task that moves toward a requested target tile or, when roaming, toward random map tiles, and
 * otherwise defers to RandomTypeTask.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.IslandMap;

import org.cocos2d.m.d;

public class WanderTask extends RandomTypeTask {
	
	private static int[] modelIds = new int[] {1, 2, 7 ,8};
	protected d target;
	protected boolean moveRequested;
	protected boolean waitingForPath;
	protected boolean roaming;

	@Override
	protected int defaultModelId()
	{
		// Picks one of the four listed ids uniformly, because Math.random()*4 truncates to 0..3.
		int count = modelIds.length;
		
		return modelIds[(int) (Math.random()*count)];
	}
	
	public WanderTask(IslandMap map, d target, boolean isRoaming, int modelId)
	{
		super(map, modelId);
		this.target = target;
		this.moveRequested = false;
		this.waitingForPath = false;
		this.roaming = isRoaming;
	}
	
	public void requestMove()
	{
		moveRequested = true;
	}

	public boolean isRoaming()
	{
		return roaming;
	}
	
	@Override
	public void update()
	{
		// A requested move computes a path once and sets waitingForPath, so the next update
		// without a new request finishes the task; a null path finishes it at once.
		if (moveRequested)
		{
			moveRequested = false;
			waitingForPath = true;
			
			TileSelection tiles = selectTilesTo(target);
			if (tiles == null)
				finish(true);
			else
				followTiles(tiles);
		}
		else if (waitingForPath)
		{
			finish(true);
		}
		else if (roaming)
		{
			// With no random tile nothing happens this update; the search starts from the current
			// tilePosition with a last argument of 4.
			ShortPoint targetTile = map.getRandomTile();
			if (targetTile != null)
			{
				TileSelection tiles = map.findTiles((int)tilePosition.a, (int)tilePosition.b,
											 targetTile.x, targetTile.y, 4);
				
				if (tiles != null)
					followTiles(tiles);
				else
					finish(true);
			}
		}
		else
		{
			super.update();
		}
	}	
}
