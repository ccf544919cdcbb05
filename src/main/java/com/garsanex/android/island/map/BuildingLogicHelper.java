/*
 * Static helpers that compute a building's luxury value from its static info: a base price taken
 * from the first nonzero price field, plus the cost of every paid upgrade level the cell has
 * reached.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public final class BuildingLogicHelper
{
	private BuildingLogicHelper(){}
	
	/**
	 * origPrice is returned unchanged when money1 is set, otherwise scaled by
	 * piastresExchangeRate; e.g. 10 with no money1 and rate 100 gives 1000. Missing or mistyped
	 * keys throw and are swallowed, leaving res at whatever value it had reached.
	 */
	private static int calcOrigPrice(HashMap<String, Object> info)
	{
		int res = 0;
		try
		{
			res = (Integer)info.get("origPrice");
			if (res != 0)
			{
				if (AndroidHelpers.getIntValue(info.get("money1")) != 0)
					return res;
				res *= (Integer)ServiceLocator.getConfig().get("piastresExchangeRate");
			}
		}
		catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * Falls back in order: baseCost, origPrice, money1, then money2 times the exchange rate.
	 */
	private static long calcBaseCost(
			HashMap<String, Object> cell, HashMap<String, Object> info)
	{
		int baseCost = AndroidHelpers.getIntValue(info.get("baseCost"));
		
		if (baseCost == 0)
			baseCost = calcOrigPrice(info);
		
		if (baseCost == 0)
				baseCost = AndroidHelpers.getIntValue(info.get("money1"));
		
		if (baseCost == 0)
		{
			long piastresExchangeRate = ((Integer)ServiceLocator.getConfig().get("piastresExchangeRate")).longValue();
			baseCost = AndroidHelpers.getIntValue(info.get("money2")) * (int)piastresExchangeRate;
		}

		return (long)baseCost;
	}

	private static long calcBuildingPayedUpgradeCost(
			HashMap<String, Object> cell, HashMap<String, Object> info)
	{
		long upgradeCost = 0;
		int upgradeLevel = (Integer)cell.get("upgradelevel");
		String bname = (String)cell.get("name");
		
		ArrayList<Integer> upgradeCostArr = null;
		try
		{
			if (bname.equals("admin"))
				upgradeCostArr = AndroidHelpers.parseStringToNumericArray((String)info.get("upgrade_cost_data"));
			else
				upgradeCostArr = AndroidHelpers.parseStringToNumericArray((String)info.get("upgrade_cost"));
		}
		catch (Exception e) {
		}
		
		// Listed costs cover the levels that have an entry; later levels use baseCost·0.25·coef^i.
		// E.g. level 3, list [100, 200], base 1000 and coef 2 give 100 + 200 + 1000 = 1300.
		for (int i=0; i<upgradeLevel; i++)
		{
			if (upgradeCostArr != null && i < upgradeCostArr.size())
			{
				upgradeCost += upgradeCostArr.get(i);
				continue;
			}

			double upgradeCoef = (Double)ServiceLocator.getConfig().get("defaultUpgradeCost");

			long baseCost = calcBaseCost(cell, info);
			upgradeCost = (long)(upgradeCost + baseCost * 0.25 * Math.pow(upgradeCoef, i));
		}
		
		return upgradeCost;
	}
	
	
	public static long calcBuildingLuxury(HashMap<String, Object> cell)
	{
		long luxeKey = 0;
		
		String bname = (String)cell.get("name");
		
		// A hotel_atlass in state 8 and a name with no info both count as zero luxury.
		if (bname.equals("hotel_atlass") && (Integer)cell.get("state") == 8)
			return 0;
		
		HashMap<String, Object> info =  ServiceLocator.getMapObjectInfo().info(bname);
		if (info == null)
			return 0;

		luxeKey = AndroidHelpers.getLongValue(info.get("baseCost"));
		
		if (luxeKey == 0)
		{
			luxeKey = AndroidHelpers.getLongValue(info.get("money1"));
		}
		
		if (luxeKey == 0)
		{
			// Unlike calcBaseCost, this chain skips origPrice and uses the separate
			// piastresExchangeRateLuxurity rate.
			luxeKey = AndroidHelpers.getIntValue(info.get("money2")) * AndroidHelpers.getLongValue(ServiceLocator.getConfig().get("piastresExchangeRateLuxurity"));
		}

		luxeKey += calcBuildingPayedUpgradeCost(cell, info);
		
		return luxeKey;
	}
}
