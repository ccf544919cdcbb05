/*
 * Building factory that counts how many buildings it has created for each key. Each new
 * LimitedBuilding is marked over its limit once that count exceeds the building's maxCount.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.buildings.LimitedBuilding;

import java.util.HashMap;

public class LimitedBuildingsFactory implements BuildingFactory {

	private HashMap<String, Integer> mCurrentCounts = new HashMap<String, Integer>();
	
	@Override
	public Building createBuilding(LogicMap map, String key) {
		
		// Counts only grow within one factory instance. For example, with maxCount 2 the first and
		// second buildings for a key pass, and the third is flagged over the limit.
		Integer i = mCurrentCounts.get(key);
		if (null == i)
		{
			i = new Integer(1);
			mCurrentCounts.put(key, i);
		}
		else
		{
			i = new Integer(i + 1);
			mCurrentCounts.put(key, i);
		}
		
		LimitedBuilding limited = new LimitedBuilding(map, key);
		
		limited.setIsOverLimit(i > limited.maxCount());
		
		return limited;
	}
}
