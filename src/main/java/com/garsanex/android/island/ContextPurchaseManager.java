/*
 * Decides when to open the context purchase window and which configured pool it shows.
 * checkContextPurchaseWindow opens the window only when three conditions hold: the tutorial is
 * over, the cooldown since lastShowTime has passed, and the player's level reaches the first
 * pool's "min". Opening it stamps lastShowTime, and load, save and reset persist or clear that
 * single stamp.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.ui.ContextPurchaseWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ContextPurchaseManager {
    /**
     * Seconds since the epoch of the last showing. Zero, set by reset, lets the cooldown check
     * pass at once.
     */
    public long lastShowTime;

    public void load(HashMap<String, Object> map) {
        loadFromMap(map);
    }

    public HashMap<String, Object> save() {
        return toMap();
    }

    public void reset() {
        resetLastShow();
    }

    public void checkContextPurchaseWindow() {
        showPoolIfNeeded();
    }

    public void loadFromMap(HashMap<String, Object> map) {
        if(map == null) {
            return;
        }
        lastShowTime = AndroidHelpers.getIntValue(map.get("lastShow"));
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("lastShow", lastShowTime);
        return map;
    }

    public boolean canShowPool() {
        // 259200 seconds = three days between shows
        return TutorialController.sharedController().isOver() &&
               lastShowTime + 259200L < System.currentTimeMillis() / 1000.0f &&
               ServiceLocator.getProfileState().getLevel() >= getMinLevel();
    }

    public void showPool() {
        int pool_number = findPoolIndex();
        Log.d("ContextPurchaseManager", "show pool with number=" + pool_number);
        ContextPurchaseWindow.show(pool_number);
        // Stamped after the window opens, so the next canShowPool waits the full cooldown from
        // this moment.
        lastShowTime = System.currentTimeMillis() / 1000L;
    }

    public void showPoolIfNeeded() {
        if(canShowPool()) {
            showPool();
        }
    }

    public void resetLastShow() {
        lastShowTime = 0;
    }

    public int getMinLevel() {
        HashMap<String, Object> poolConf = getPoolConfig(0);
        // Only the first configured pool sets the entry level, and an empty pool list makes get(0)
        // throw IndexOutOfBoundsException.
        int minLevel = AndroidHelpers.getIntValue(poolConf.get("min"));
        return minLevel;
    }

    public int findPoolIndex() {
        long user_level = ServiceLocator.getProfileState().getLevel();
        // pool_number counts only entries without "unless", so a match returns its position among
        // those entries. Example with pools {min 5, max 10}, {min 11, max 20}, {unless, min 21}:
        // level 15 returns 1, level 25 reaches the unless entry and returns 2, and level 3 returns
        // -1.
        int pool_number = -1;

        ArrayList<Object> contextConf = StaticInfo.instance().getContextPurchase();
        for (Object pool : contextConf) {
            HashMap<String, Object> poolData = (HashMap<String, Object>) pool;
            int min = AndroidHelpers.getIntValue(poolData.get("min"));
            boolean unless = AndroidHelpers.getBooleanValue(poolData.get("unless"));
            // An "unless" entry ignores "max" and, once the level reaches its "min", selects the
            // last pool in the list.
            if(unless) {
                if(user_level >= min) {
                    return contextConf.size() - 1;
                }
            }
            else {
                int max = AndroidHelpers.getIntValue(poolData.get("max"));
                pool_number++;
                if(user_level >= min && user_level <= max) {
                    return pool_number;
                }
            }
        }

        return -1;
    }

    public static HashMap<String, Object> getContextPurchase(int number) {
        return getPoolConfig(number);
    }

    public static HashMap<String, Object> getPoolConfig(int number) {
        return (HashMap<String, Object>) StaticInfo.instance().getContextPurchase().get(number);
    }
}
