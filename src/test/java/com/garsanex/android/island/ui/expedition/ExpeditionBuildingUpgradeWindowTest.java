package com.garsanex.android.island.ui.expedition;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.SymbolsInfo;
import com.garsanex.android.island.SymbolsInfoCache;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapController;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ExpeditionBuildingUpgradeWindowTest {
    /**
     * Each addResource call is kept as "type count", and the whole list is compared, so an extra
     * or a missing change fails the test.
     */
    private final ArrayList<String> changes = new ArrayList<String>();

    /**
     * Dismisses every dialog a test showed, then runs the main looper so the dismissals finish
     * before the next test starts.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Answers zero, null or false, except the names given with their answers. */
    private static <T> T fake(Class<T> type, final Object... answers) {
        // answers holds method-name and value pairs. Matching is by name only, so overloads share
        // one answer, and the first matching pair wins.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            for (int i = 0; i < answers.length; i += 2)
                if (m.getName().equals(answers[i]))
                    return answers[i + 1];
            // An unmatched method gets the boxed zero of its primitive return type, false for
            // boolean, or null for objects. The proxy ignores the result of a void method.
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L
                    : r == float.class ? (Object) 0f : r == double.class ? (Object) 0.0 : r.isPrimitive() ? (Object) 0 : null;
        }));
    }

    /**
     * One upgrade cost in map form; for example, cost("wood", 2) gives {type=wood, count=2}.
     */
    private static HashMap<String, Object> cost(String type, int count) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("type", type);
        item.put("count", count);
        return item;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void upgradingSpendsTheRequiredResources() throws Exception {
        LogicMap map = RoadManagerTest.newMap(20, fake(MapRegions.class));
        ServiceLocator.register(fake(GameService.class, "isGuestMode", true));
        // Only defaultUpgradeCash has a value, 1.0; every other key answers null.
        ServiceLocator.register((ConfigService) name -> name.equals("defaultUpgradeCash") ? 1.0 : null);
        IslandActivity activity = (IslandActivity) CCDirector.theApp;
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Swaps the map's private buildingsLogic for a controller that always allows the upgrade
        // and does nothing when it begins, so only the spending is checked.
        Field logic = LogicMap.class.getDeclaredField("buildingsLogic");
        logic.setAccessible(true);
        logic.set(map, new MapController(map, null) {
            @Override
            public boolean canUpgradeBuilding(Building bld) { return true; }

            @Override
            public void upgradeBuildingBegan(Building bld, boolean useCost) { }
        });
        ServiceLocator.register(map);
        // These reflective writes into shared instances are not undone after the test.
        Field prices = StaticInfo.class.getDeclaredField("_resourcesPrice");
        prices.setAccessible(true);
        prices.set(StaticInfo.instance(), new ArrayList<Object>());
        Field symbols = SymbolsInfoCache.class.getDeclaredField("data");
        symbols.setAccessible(true);
        ((HashMap<String, SymbolsInfo>) symbols.get(SymbolsInfoCache.instance)).put("expedition", new SymbolsInfo());
        // A single level that costs 2 wood and 100 money1.
        final ArrayList<Object> levels = new ArrayList<Object>();
        ArrayList<HashMap<String, Object>> level = new ArrayList<HashMap<String, Object>>();
        level.add(cost("wood", 2));
        level.add(cost("money1", 100));
        levels.add(level);
        ExpeditionsBuilding building = new ExpeditionsBuilding(map, "expedition") {
            @Override
            public ArrayList<Object> getResourcesForUpdate() { return levels; }

            @Override
            public String upgradeText() { return ""; }
        };
        HashMap<String, Object> info = new HashMap<String, Object>();
        // This is the same list the building returns from getResourcesForUpdate, so both sources
        // give the same cost.
        info.put("upgrade_resources", levels);
        ServiceLocator.register(fake(MapObjectInfoService.class, "info", info));
        ServiceLocator.register(fake(BonusService.class));
        ServiceLocator.register(fake(ContentService.class));
        // A one-element holder lets the proxy below hand out the manager that is assigned only
        // after registration.
        final ResourceManager[] resources = new ResourceManager[1];
        // Apart from getResourceManager, long getters answer 1000, boolean ones true, and the rest
        // null.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProfileStateSevice.class},
                (p, m, a) -> m.getName().equals("getResourceManager") ? resources[0]
                        : m.getReturnType() == long.class ? (Object) 1000L : m.getReturnType() == boolean.class ? (Object) true : null));
        // Reports 5 of every resource and records each change instead of applying it.
        resources[0] = new ResourceManager() {
            @Override
            public long getResourceCount(String type) { return 5; }

            @Override
            public void addResource(String type, long count) { changes.add(type + " " + count); }

            @Override
            public String resourceIconLarge(String type) { return type + ".png"; }

            @Override
            public String resourceNameId(String type) { return type; }
        };

        // Built directly and clicked before the looper runs: the layout in the tree cannot be measured.
        new ExpeditionBuildingUpgradeWindow(building).dialog().findViewById(R.id.build_but).performClick();

        // Only the wood is taken, as one change of minus 2; money1 leaves no change.
        assertEquals("[wood -2]", changes.toString());
    }
}
