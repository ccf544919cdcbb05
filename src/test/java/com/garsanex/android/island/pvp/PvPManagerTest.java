/*
 * Tests PvPManager's stela upgrade figures, its daily timer and the saving of bought items, each
 * on a new manager, without registering any services.
 */
package com.garsanex.android.island.pvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PvPManagerTest {
    @Test
    public void stelaUpgradeCostsTheTableThenFivePointFivePercentMoreRoundedToFive() {
        PvPManager manager = new PvPManager();
        manager.setCurrentStelaLevel(1);
        // Level 1 costs 150 points. At level 2, 150 plus 5.5% is 158.25, which becomes 160 on a
        // step of five.
        assertEquals(150, manager.getMaxUpgradePointsForStela());
        manager.setCurrentStelaLevel(2);
        assertEquals(160, manager.getMaxUpgradePointsForStela());
        // At level 2 the upgrade also costs 15 medals and takes three hours, counted in seconds.
        assertEquals(15, manager.getStelaUpgradeMedalsCost());
        assertEquals(3 * 3600, manager.getStelaUpgradeTime());
    }

    @Test
    public void dailyTimerResetStartsAFightlessDayThatEndsByMidnight() {
        PvPManager manager = new PvPManager();
        manager.resetDailyTimer();
        // A reset day must start with no fights and no wins, and its time left must be positive
        // and at most one day in seconds.
        assertTrue(manager.isDailyNoFights());
        assertEquals(0, manager.getDailyWinsCount());
        assertTrue(manager.getDailyTimeLeft() > 0 && manager.getDailyTimeLeft() <= 24 * 3600);
    }

    @Test
    public void boughtStelaItemsAreKeptInTheSave() {
        PvPManager manager = new PvPManager();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("id", "stela_shield");
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        items.add(item);
        HashMap<String, Object> bought = new HashMap<String, Object>();
        bought.put("items", items);
        ArrayList<HashMap<String, Object>> buyArray = new ArrayList<HashMap<String, Object>>();
        buyArray.add(bought);

        // The buy array holds purchases, each with an "items" list. The save must keep an equal
        // list under "mImprovementItems".
        manager.updateImprovementItemsFromBuyArray(buyArray);

        assertEquals(items, manager.save().get("mImprovementItems"));
    }
}
