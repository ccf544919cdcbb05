/*
 * Checks that a bridge with no upgrades shows the first name in its stateSymbols list. The file
 * also holds two helpers that the other building tests use. zeros builds a default-answering proxy
 * for any interface. addSymbols puts blank SymbolsInfo entries into the SymbolsInfoCache instance
 * by reflection.
 */
package com.garsanex.android.island.buildings;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.SymbolsInfo;
import com.garsanex.android.island.SymbolsInfoCache;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeBuildingTest {
    /** Answers zero, null or false, except isGuestMode true, so that no quest activator is made. */
    static <T> T zeros(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getReturnType() == boolean.class ? m.getName().equals("isGuestMode")
                        : m.getReturnType() == char.class ? (char) 1 : m.getReturnType().isPrimitive() ? 0 : null));
    }

    // The symbols.plist in the tree is empty, so the tests put the building's symbols where the cache keeps them.
    @SuppressWarnings("unchecked")
    static void addSymbols(String... names) throws Exception {
        // The private data map is opened by reflection; a name already present is replaced with a
        // fresh blank entry.
        Field data = SymbolsInfoCache.class.getDeclaredField("data");
        data.setAccessible(true);
        for (String name : names)
            ((HashMap<String, SymbolsInfo>) data.get(SymbolsInfoCache.instance)).put(name, new SymbolsInfo());
    }

    @Test
    public void aBridgeNotYetUpgradedShowsTheFirstStateSymbol() throws Exception {
        LogicMap map = RoadManagerTest.newMap(20, zeros(MapRegions.class));
        // Both the building's own name and the state symbol it should show need cache entries.
        addSymbols("bridge", "bridge_1");
        ServiceLocator.register(zeros(GameService.class));
        HashMap<String, Object> bridgeConfig = new HashMap<String, Object>();
        bridgeConfig.put("stateSymbols", new ArrayList<String>(Arrays.asList("bridge_1", "bridge_2")));
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("bridge", bridgeConfig);
        config.put("defaultUpgradeCash", 1.0);
        // A method reference to config.get answers each config lookup from this map, so an unknown
        // name gives null.
        ServiceLocator.register((ConfigService) config::get);
        BridgeBuilding bridge = new BridgeBuilding(map, "bridge");

        bridge.updateSymbol();

        // Nothing in the test upgrades the bridge, so index 0 of stateSymbols, "bridge_1", is
        // expected.
        assertEquals("bridge_1", bridge.getSymbol());
    }
}
