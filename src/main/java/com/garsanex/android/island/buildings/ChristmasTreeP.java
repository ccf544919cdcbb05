/*
 * Serves as the base for Christmas tree buildings and adds a lock flag that is saved and restored
 * with the building. ChristmasTree2016 reads the flag to block its reward period and status
 * changes.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;

import java.util.HashMap;

public class ChristmasTreeP extends Building {
	
	public ChristmasTreeP(LogicMap aMap, String aName) {
		super(aMap, aName);
	}

	/**
	 * Set only through lockFarm and unlockFarm, and persisted under the key "mLockFarm".
	 */
	public boolean mLockFarm;

	public void lockFarm() {
		mLockFarm = true;
	}

	public void unlockFarm() {
		mLockFarm = false;
	}
	
	public boolean isFarmLock() {
		return mLockFarm;
	}
	
	@Override
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dict = super.dictionary();
		dict.put("mLockFarm", mLockFarm);
		return dict;
	}

	@Override
	public void loadFromDictionary(HashMap<String, Object> aDictionary) {
		try {
		// A read failure is printed and the flag keeps its value; the superclass load still runs.
		mLockFarm = AndroidHelpers.getBooleanValue(aDictionary.get("mLockFarm"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.loadFromDictionary(aDictionary);
	}

}
