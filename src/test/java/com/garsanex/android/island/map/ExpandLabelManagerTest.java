/*
 * Tests ExpandLabelManager against a fake map made of dynamic proxies registered in
 * ServiceLocator, then reads the labels back through save, whose "0" entry is keyed by region id
 * as a string. One test loads with no save, and the other resets with every region unlocked.
 */
package com.garsanex.android.island.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandLabelManagerTest {
    /** A 12x12 map: columns 0-4 unlocked ground (region 1), column 5 locked ground (region 2), 6-11 locked water (region 3). */
    private static RegionService regions() {
        // The handler answers each call by method name. Any other method returns false, the
        // Integer zero or null by its return type, so boolean and int returns never get null.
        return (RegionService) Proxy.newProxyInstance(RegionService.class.getClassLoader(), new Class<?>[] {RegionService.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMapWidth": case "getMapHeighth": return 12;
                case "getGroundAndWaterRegionID": return new ArrayList<Object>(Arrays.asList(1, 2, 3));
                // For the per-cell calls a[0] is the column, so every row of the map looks the
                // same.
                case "regionAt": return (char) ((Integer) a[0] < 5 ? 1 : (Integer) a[0] == 5 ? 2 : 3);
                case "regionTypeAt": return (Integer) a[0] < 6 ? 1 : 3;
                // Here a[0] is a region id, not a column: only region 1 counts as unlocked.
                case "regionIsUnlocked": return (Integer) a[0] == 1;
                default: return m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null;
            }
        });
    }

    @Test
    public void aLockedRegionTooThinForAnyLabelTileGetsNoLabelWhileTheOthersDo() {
        // The GameService proxy only returns defaults; the regions proxy is what shapes the
        // labels.
        ServiceLocator.register(regions());
        ServiceLocator.register((GameService) Proxy.newProxyInstance(GameService.class.getClassLoader(), new Class<?>[] {GameService.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null));
        ExpandLabelManager labels = new ExpandLabelManager();

        // Loading with no save must place labels afresh: the one-column locked region 2 gets none,
        // and the wide locked water region 3 gets one.
        labels.load(null);

        HashMap<?, ?> map0 = (HashMap<?, ?>) labels.save().get("0");
        assertFalse(map0.containsKey("2"));
        assertTrue(map0.containsKey("3"));
    }

    @Test
    public void resetWithEveryRegionUnlockedLeavesAnEmptyEntryForTheMap() {
        RegionService base = regions();
        // Wraps the base fake so that regionIsUnlocked is true for every region and every other
        // call passes through to it unchanged.
        ServiceLocator.register((RegionService) Proxy.newProxyInstance(RegionService.class.getClassLoader(), new Class<?>[] {RegionService.class},
                (p, m, a) -> m.getName().equals("regionIsUnlocked") ? true : m.invoke(base, a)));
        ServiceLocator.register((GameService) Proxy.newProxyInstance(GameService.class.getClassLoader(), new Class<?>[] {GameService.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null));
        ExpandLabelManager labels = new ExpandLabelManager();

        // With nothing locked, reset is still expected to write a "0" entry into the save, but an
        // empty one.
        labels.reset();

        assertTrue(((HashMap<?, ?>) labels.save().get("0")).isEmpty());
    }
}
