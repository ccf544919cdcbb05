/*
 * Converts between world grid coordinates and isometric screen coordinates, writing each result
 * into a point the caller supplies. worldToView applies the cell projection and then a screen
 * offset for the map. viewToWorld undoes both steps in reverse order.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.types.CGPoint;

public class IsoProjector
{
	public static final int CELL_SIZE = 16;
	public static final int OFFSET_X = -1062;
	public static final int OFFSET_Y = 450;
	private static final int OFFSET_X_MAP_2 = -1300;
	private static final int OFFSET_Y_MAP_2 = 475;

	public static final int OFFSET_X_MAP_3 = -1062;
	public static final int OFFSET_Y_MAP_3 = 450;
	
	/**
	 * Transform world coordinate system (top right) to iso view coordinate 
	 * system (center)
	 *
	 * @param worldPos
	 * 			World position
	 * @param outPos
	 * 			Result
	 */
	public static void worldToViewSimple(CGPoint worldPos, CGPoint outPos)
	{
		// Example: world (1, 0) becomes (0, -1), then (1, -0.5) after the diamond step, then (16,
		// -8) after scaling by CELL_SIZE; world (0, 1) ends at (16, 8).
		outPos.set(worldPos.y, -worldPos.x);
		outPos.set(outPos.x - outPos.y, (outPos.x + outPos.y) * 0.5f);
		outPos.set(outPos.x * CELL_SIZE, outPos.y * CELL_SIZE);
	}

	
	/**
	 * Transform world coordinate system (top right) to iso view coordinate 
	 * system (center) with the offset of the current map
	 *
	 * @param worldPos
	 * 			World position
	 * @param outPos
	 * 			Result
	 */
	public static void worldToView(CGPoint worldPos, CGPoint outPos)
	{
		worldToViewSimple(worldPos, outPos);
		// Map indices other than 0, 1 and 2 get no offset at all.
		int _mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();

		if (_mapIndex == 2)
		{
			outPos.set(outPos.x + OFFSET_X, outPos.y + OFFSET_Y);
		}
		if (_mapIndex == 1)
		{
			outPos.set(outPos.x + OFFSET_X_MAP_2, outPos.y + OFFSET_Y_MAP_2);
		}
		if (_mapIndex == 0)
		{
			outPos.set(outPos.x + OFFSET_X_MAP_3, outPos.y + OFFSET_Y_MAP_3);
		}
	}

	/**
	 * Works like the two-argument form, but the caller supplies the map index, so the game service
	 * is not consulted.
	 */
	public static void worldToView(CGPoint worldPos, CGPoint outPos, int _mapIndex)
	{
		worldToViewSimple(worldPos, outPos);

		if (_mapIndex == 2)
		{
			outPos.set(outPos.x + OFFSET_X, outPos.y + OFFSET_Y);
		}
		if (_mapIndex == 1)
		{
			outPos.set(outPos.x + OFFSET_X_MAP_2, outPos.y + OFFSET_Y_MAP_2);
		}
		if (_mapIndex == 0)
		{
			outPos.set(outPos.x + OFFSET_X_MAP_3, outPos.y + OFFSET_Y_MAP_3);
		}
	}
	
	public static void viewToWorld(CGPoint viewPos, CGPoint outPos)
	{
		outPos.set(viewPos);
		
		int _mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
		
		if (_mapIndex == 0)
		{
			outPos.set(outPos.x - OFFSET_X, outPos.y - OFFSET_Y);
		}

		if (_mapIndex == 1)
		{
			outPos.set(outPos.x - OFFSET_X_MAP_2, outPos.y - OFFSET_Y_MAP_2);
		}

		if (_mapIndex == 2)
		{
			outPos.set(outPos.x - OFFSET_X_MAP_3, outPos.y - OFFSET_Y_MAP_3);
		}
		
		// Inverts worldToViewSimple: view (16, -8) divides to (1, -0.5), x = (-1 - 1) / 2 = -1
		// gives (0, -1), and the final swap yields world (1, 0).
		outPos.set(outPos.x / CELL_SIZE, outPos.y / CELL_SIZE);
		float x = (outPos.y * 2 - outPos.x) / 2;
		outPos.set(outPos.x + x, x);
		
		outPos.set(-outPos.y, outPos.x);
	}
}
