/*
 * Checks that a snowflake count below the lowest present price leaves the sledge building with no
 * current present. The sledge event is written into StaticInfo's private _events field by
 * reflection. A resource manager reports 3 snowflakes, and a profile proxy returns it for
 * getResourceManager and null for every other method. The private checkCurrentPresent is then
 * called directly.
 */
package com.garsanex.android.island.buildings;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SledgeBuildingTest {
    @Test
    public void aCountBelowTheFirstPriceEarnsNoPresent() throws Exception {
        LogicMap map = RoadManagerTest.newMap(20, BridgeBuildingTest.zeros(MapRegions.class));
        BridgeBuildingTest.addSymbols("sledge_building");
        ServiceLocator.register(BridgeBuildingTest.zeros(GameService.class));
        ServiceLocator.register((ConfigService) name -> name.equals("defaultUpgradeCash") ? 1.0 : null);
        // The events config is encrypted, so the sledge event is put where StaticInfo keeps it.
        HashMap<String, Object> sledge = new HashMap<String, Object>();
        sledge.put("targetResource", "snowflake");
        // The prices rise as 5, 10 and 20, so a count of 3 falls below the first one.
        sledge.put("presentPrice", new ArrayList<Integer>(Arrays.asList(5, 10, 20)));
        sledge.put("resetPeriod", 60);
        sledge.put("effects", new HashMap<String, Object>());
        sledge.put("presentBonuses", new ArrayList<String>());
        HashMap<String, Object> events = new HashMap<String, Object>();
        events.put("sledge", sledge);
        Field field = StaticInfo.class.getDeclaredField("_events");
        field.setAccessible(true);
        field.set(StaticInfo.instance(), events);
        final ResourceManager resources = new ResourceManager() {
            @Override
            public long resourceCount(String type) { return type.equals("snowflake") ? 3 : 0; }
        };
        ServiceLocator.register(Proxy.newProxyInstance(ProfileStateSevice.class.getClassLoader(),
                new Class<?>[] {ProfileStateSevice.class},
                (p, m, a) -> m.getName().equals("getResourceManager") ? resources : null));
        SledgeBuilding sledgeBuilding = new SledgeBuilding(map, "sledge_building");

        // The method is private, so it is looked up and opened by reflection.
        Method check = SledgeBuilding.class.getDeclaredMethod("checkCurrentPresent");
        check.setAccessible(true);
        check.invoke(sledgeBuilding);

        // -1 is the value expected when no present has been earned.
        assertEquals(-1, sledgeBuilding.getCurrentPresent());
    }
}
