/*
 * Building whose income stops while it is flagged over the limit: calcCash returns 0, bonuses
 * returns null, and saving while working restarts its state timer and clears its status.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;

import java.util.ArrayList;
import java.util.HashMap;

public class LimitedBuilding extends Building {
	private boolean mIsOverLimit;

	public boolean isOverLimit()
	{
		return mIsOverLimit;
	}

	public void setIsOverLimit(boolean value)
	{
		mIsOverLimit = value;
	}

	public LimitedBuilding(LogicMap map, String buildingId)
	{
		super(map, buildingId);
	}

	@Override
	public HashMap<String, Object> dictionary()
	{
		// Side effect of saving: the stored state carries no accumulated working time while over
		// the limit.
		if (mIsOverLimit && state() == STATE_WORKING) {
			_stateStartTime = TimeSource.timeStatic();
			_status = 0;
		}

		return super.dictionary();
	}

	@Override
	public int calcCash()
	{
		return mIsOverLimit ? 0 : super.calcCash();
	}

	@Override
	public boolean canPay()
	{
		if (!super.canPay())
			return false;

		return true;
	}

	@Override
	public ArrayList<Object> bonuses()
	{
		return mIsOverLimit ? null : super.bonuses();
	}
}
