/*
 * Checks that an AdminBuilding no longer answers "NotifyMapLoaded" after removeSelf. Every service
 * is a proxy. Map object info returns one fixed info map, and config knows only
 * defaultUpgradeCash. The game service counts calls to getCurrentMapIndex and forwards every other
 * method to the all-zero proxy. After removal and the notification, that count must stay at zero.
 */
package com.garsanex.android.island.buildings;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminBuildingTest {
    @Test
    public void aRemovedAdminNoLongerAnswersMapLoaded() throws Exception {
        LogicMap map = RoadManagerTest.newMap(20, BridgeBuildingTest.zeros(MapRegions.class));
        BridgeBuildingTest.addSymbols("admin");
        final HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("size", 1);
        // Each data string holds a single value, so the building's setup has staff, cost and time
        // entries to read.
        info.put("array_staff_data", "1");
        info.put("upgrade_cost_data", "1");
        info.put("upgrade_time_data", "1");
        ServiceLocator.register(Proxy.newProxyInstance(MapObjectInfoService.class.getClassLoader(),
                new Class<?>[] {MapObjectInfoService.class},
                (p, m, a) -> m.getName().equals("info") ? info : m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null));
        ServiceLocator.register((ConfigService) name -> name.equals("defaultUpgradeCash") ? 1.0 : null);
        final int[] asked = {0};
        final GameService zeros = BridgeBuildingTest.zeros(GameService.class);
        ServiceLocator.register(Proxy.newProxyInstance(GameService.class.getClassLoader(), new Class<?>[] {GameService.class},
                (p, m, a) -> m.getName().equals("getCurrentMapIndex") ? (Object) (++asked[0]) : m.invoke(zeros, a)));
        AdminBuilding admin = new AdminBuilding(map, "admin");

        admin.removeSelf();
        // Resets the count so that calls made while the admin was built and removed don't count.
        asked[0] = 0;
        NotificationCenter.defaultCenter().postNotification("NotifyMapLoaded", null, null);

        assertEquals(0, asked[0]);
    }
}
