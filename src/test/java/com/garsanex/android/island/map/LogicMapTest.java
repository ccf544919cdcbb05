/*
 * Checks where LogicMap allows road cells on a 20-wide map made by RoadManagerTest.newMap over a
 * MapRegions proxy that varies by column only. Any MapRegions method not named in the switch
 * answers null.
 */
package com.garsanex.android.island.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.island.RoadManagerTest;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogicMapTest {
    /** Columns 0-9 unlocked ground (region 1), 10-14 locked ground (region 2), 15 on unlocked beach (region 3). */
    private static MapRegions regions() {
        return (MapRegions) Proxy.newProxyInstance(MapRegions.class.getClassLoader(), new Class<?>[] {MapRegions.class}, (p, m, a) -> {
            switch (m.getName()) {
                // For the per-cell calls a[0] is the column; for regionIsUnlocked and
                // getRegionType it is a region id.
                case "regionAt": return (char) ((Integer) a[0] < 10 ? 1 : (Integer) a[0] < 15 ? 2 : 3);
                case "regionIsUnlocked": return (Integer) a[0] != 2;
                // Region 3 is type 2 and the rest are type 1; regionTypeAt agrees, giving type 2
                // from column 15 on.
                case "getRegionType": return (Integer) a[0] == 3 ? 2 : 1;
                case "regionTypeAt": return (Integer) a[0] < 15 ? 1 : 2;
                default: return null;
            }
        });
    }

    @Test
    public void roadCellsGoOnlyOnFreeUnlockedGroundAwayFromTheLastRowAndColumn() {
        LogicMap map = RoadManagerTest.newMap(20, regions());

        // (5,5) is free unlocked ground. Column 12 is locked, column 16 is beach-type, and row 19
        // is the last row of the 20-wide map.
        assertTrue(map.canPlaceRoadCellAt(5, 5));
        assertFalse(map.canPlaceRoadCellAt(12, 5));
        assertFalse(map.canPlaceRoadCellAt(16, 5));
        assertFalse(map.canPlaceRoadCellAt(5, 19));

        // Once a road occupies (5,5), that same cell is refused.
        map.getRoadManager().addRoadCell(new com.garsanex.android.island.CellCoord(5, 5));
        assertFalse(map.canPlaceRoadCellAt(5, 5));
    }
}
