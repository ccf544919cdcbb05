/*
 * Checks that calling repairEnd twice on a helicopter area leaves one Helicopter among the map's
 * secondary objects, not two. The map, game service and region stubs come from the shared helpers;
 * only the area's symbols and defaultUpgradeCash are supplied.
 */
package com.garsanex.android.island.buildings;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.island.Helicopter;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelicopterAreaTest {
    @Test
    public void aSecondRepairLeavesOnlyTheNewHelicopterOnTheMap() throws Exception {
        LogicMap map = RoadManagerTest.newMap(20, BridgeBuildingTest.zeros(MapRegions.class));
        ServiceLocator.register(BridgeBuildingTest.zeros(GameService.class));
        BridgeBuildingTest.addSymbols("helicopter_area", "helicopter_area_still");
        ServiceLocator.register((ConfigService) name -> name.equals("defaultUpgradeCash") ? 1.0 : null);
        HelicopterArea area = new HelicopterArea(map, "helicopter_area");

        area.repairEnd();
        area.repairEnd();

        // Only Helicopter instances are counted, so other secondary objects on the map don't
        // affect the result.
        int helicopters = 0;
        for (MapSecondaryObject obj : map.getSecondaries())
            if (obj instanceof Helicopter)
                helicopters++;
        assertEquals(1, helicopters);
    }
}
