package com.garsanex.android.island.buildings;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.island.Helicopter;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.SymbolsInfo;
import com.garsanex.android.island.SymbolsInfoCache;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelicopterAreaTest {
    /** Answers zero, null or false, except isGuestMode true, so that no quest activator is made. */
    private static <T> T zeros(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getReturnType() == boolean.class ? m.getName().equals("isGuestMode")
                        : m.getReturnType() == char.class ? (char) 1 : m.getReturnType().isPrimitive() ? 0 : null));
    }

    // The symbols.plist in the tree is empty, so the test puts the area's symbols where the cache keeps them.
    @SuppressWarnings("unchecked")
    private static void addSymbols(String... names) throws Exception {
        Field data = SymbolsInfoCache.class.getDeclaredField("data");
        data.setAccessible(true);
        for (String name : names)
            ((HashMap<String, SymbolsInfo>) data.get(SymbolsInfoCache.instance)).put(name, new SymbolsInfo());
    }

    @Test
    public void aSecondRepairLeavesOnlyTheNewHelicopterOnTheMap() throws Exception {
        LogicMap map = RoadManagerTest.newMap(20, zeros(MapRegions.class));
        ServiceLocator.register(zeros(GameService.class));
        addSymbols("helicopter_area", "helicopter_area_still");
        ServiceLocator.register((ConfigService) name -> name.equals("defaultUpgradeCash") ? 1.0 : null);
        HelicopterArea area = new HelicopterArea(map, "helicopter_area");

        area.repairEnd();
        area.repairEnd();

        int helicopters = 0;
        for (MapSecondaryObject obj : map.getSecondaries())
            if (obj instanceof Helicopter)
                helicopters++;
        assertEquals(1, helicopters);
    }
}
