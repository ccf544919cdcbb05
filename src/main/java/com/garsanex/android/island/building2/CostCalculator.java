/*
 * Computes a building's total coin value from the build data stored under its name: `getTotalCost`
 * adds a base price to the summed costs of every upgrade level reached. Prices given only in
 * piastres are converted with a configured exchange rate. A `hotel_atlass` in state 8, or a name
 * with no build data, costs 0.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public final class CostCalculator {

    /**
     * Tries `baseCost`, then `origPrice`, then `money1`, then `money2` times the plain exchange
     * rate, and keeps the first nonzero value.
     */
    private static long getBaseCost(HashMap<String, Object> building, HashMap<String, Object> buildData) {
        int baseCost = CommonUtils.toInt(buildData.get("baseCost"));

        if (baseCost == 0) baseCost = getOrigPrice(buildData);

        if (baseCost == 0) baseCost = CommonUtils.toInt(buildData.get("money1"));

        if (baseCost == 0) {
            int piastres = CommonUtils.toInt(buildData.get("money2"));
            int rate = ((Integer) ServiceLocator.getConfig()
                    .getValue("piastresExchangeRate")).intValue();
            baseCost = rate * piastres;
        }

        return (long) baseCost;
    }

    private static int getOrigPrice(HashMap<String, Object> buildData) {
        int orig = 0;
        try {
            // A missing or non-Integer `origPrice` throws here, and the catch then returns 0, so
            // `getBaseCost` moves on to `money1`.
            orig = (Integer) buildData.get("origPrice");
            // a price given only in piastres is converted to coins
            if (orig != 0 && CommonUtils.toInt(buildData.get("money1")) == 0) {
                orig *= ((Integer) ServiceLocator.getConfig().getValue(
                        "piastresExchangeRate")).intValue();
            }
        }
        catch (Exception ex) {
            // ignore
        }
        return orig;
    }

    private static long getUpgradeCost(HashMap<String, Object> building, HashMap<String, Object> buildData) {
        double upgradeCost = 0;
        int level = (Integer) building.get("upgradelevel");
        ArrayList<Integer> allCosts = null;
        try
        {
            String strKey;
            String name = (String) building.get("name");
            if (name.equals("admin"))
                strKey = "upgrade_cost_data";
            else
                strKey = "upgrade_cost";
            // A null `name` or a parse failure is caught and leaves `allCosts` null, so every
            // level then uses the default formula.
            allCosts = CommonUtils.parseIntList((String) buildData.get(strKey));
        }
        catch (Exception e)
        {
            // ignore
        }
        // Level L sums the costs of levels 0 to L-1. Example: list [100, 200], level 3, base 400,
        // factor 2 gives 100 + 200 + 2² × 100 = 700.
        for (int x = 0; x < level; x++) {

            if (allCosts != null && allCosts.size() > x) {
                upgradeCost += allCosts.get(x);
            } else {
                // levels without an explicit cost grow geometrically from a quarter of the base cost
                double upgradeFactor = ((Double) ServiceLocator.getConfig()
                        .getValue("defaultUpgradeCost")).doubleValue();

                double buildingBaseCost = getBaseCost(building, buildData) * 0.25;
                upgradeCost += Math.pow(upgradeFactor, x) * buildingBaseCost;
            }
        }

        // The fractional part is dropped before the value is widened to long.
        return ((int) upgradeCost);
    }

    public static long getTotalCost(HashMap<String, Object> building) {
        String name = (String) building.get("name");

        if (name.equals("hotel_atlass") &&
                ((Integer) building.get("state")).intValue() == 8) {
            return 0;
        }

        HashMap<String, Object> buildData = ServiceLocator.getBuildingsData().getBuildData(name);
        if (buildData == null) return 0;

        // Unlike `getBaseCost`, this skips `origPrice` and converts piastres with the luxury rate.
        int baseCost = CommonUtils.toInt(buildData.get("baseCost"));

        if (baseCost == 0) {
            baseCost = CommonUtils.toInt(buildData.get("money1"));

            if (baseCost == 0) {
                int piastres = CommonUtils.toInt(buildData.get("money2"));
                int rate = ((Integer) ServiceLocator.getConfig()
                        .getValue("piastresExchangeRateLuxurity")).intValue();
                baseCost = rate * piastres;
            }
        }

        return getUpgradeCost(building, buildData) + (long) baseCost;
    }
}
