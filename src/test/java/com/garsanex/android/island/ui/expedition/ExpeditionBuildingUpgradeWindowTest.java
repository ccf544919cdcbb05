/*
 * Two tests for expedition windows. The first shows the building upgrade window for a level
 * needing 2 wood and 100 money1, clicks build, and expects exactly one ResourceManager change,
 * wood -2. The second sets three daily goals sharing a daily_chest bonus and opens the daily
 * progress dialog. It clicks the first chest, closes the award window, and expects chest 0 to be
 * marked taken. Both register proxy services built by fake in ServiceLocator and write private
 * data in the StaticInfo and SymbolsInfoCache singletons through reflection.
 */
package com.garsanex.android.island.ui.expedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.SymbolsInfo;
import com.garsanex.android.island.SymbolsInfoCache;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.expedition.DailyProgressDialog;
import com.garsanex.android.island.expedition.ExpeditionManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ExpeditionBuildingUpgradeWindowTest {
    /**
     * Filled by the fake ResourceManager, one "type count" entry per addResource call.
     */
    private final ArrayList<String> changes = new ArrayList<String>();

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Answers zero, null or false, except the names given with their answers. */
    private static <T> T fake(Class<T> type, final Object... answers) {
        // answers is read as name, value pairs, for example "isGuestMode", true. The first pair
        // whose name matches wins, and matching ignores parameters, so overloads share one answer.
        // Float and double get their own zero boxes; other primitives get an Integer 0.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            for (int i = 0; i < answers.length; i += 2)
                if (m.getName().equals(answers[i]))
                    return answers[i + 1];
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L
                    : r == float.class ? (Object) 0f : r == double.class ? (Object) 0.0 : r.isPrimitive() ? (Object) 0 : null;
        }));
    }

    /**
     * One upgrade cost entry, keyed type and count.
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
        // A lambda stands in for ConfigService; defaultUpgradeCash answers 1.0 and every other
        // name null.
        ServiceLocator.register((ConfigService) name -> name.equals("defaultUpgradeCash") ? 1.0 : null);
        // As in the walker window test, the running app is used as IslandActivity.
        IslandActivity activity = (IslandActivity) CCDirector.theApp;
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Replaces the map's private buildingsLogic with a MapController. It always allows the
        // upgrade and does nothing when the upgrade begins.
        Field logic = LogicMap.class.getDeclaredField("buildingsLogic");
        logic.setAccessible(true);
        logic.set(map, new MapController(map, null) {
            @Override
            public boolean canUpgradeBuilding(Building bld) { return true; }

            @Override
            public void upgradeBuildingBegan(Building bld, boolean useCost) { }
        });
        ServiceLocator.register(map);
        // Empties the private price list on the StaticInfo singleton, as in the walker window
        // test.
        Field prices = StaticInfo.class.getDeclaredField("_resourcesPrice");
        prices.setAccessible(true);
        prices.set(StaticInfo.instance(), new ArrayList<Object>());
        // Puts an empty SymbolsInfo under "expedition", the name the building is created with,
        // into the cache's private map.
        Field symbols = SymbolsInfoCache.class.getDeclaredField("data");
        symbols.setAccessible(true);
        ((HashMap<String, SymbolsInfo>) symbols.get(SymbolsInfoCache.instance)).put("expedition", new SymbolsInfo());
        // One level holding two costs, wood 2 and money1 100. The building override returns the
        // same list, and the info service also returns it under upgrade_resources.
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
        info.put("upgrade_resources", levels);
        ServiceLocator.register(fake(MapObjectInfoService.class, "info", info));
        ServiceLocator.register(fake(BonusService.class));
        ServiceLocator.register(fake(ContentService.class));
        // A one-slot array lets the proxy hand out a manager that is assigned after registration.
        final ResourceManager[] resources = new ResourceManager[1];
        // getResourceManager returns the slot's manager; other long methods answer 1000, boolean
        // methods true, and the rest null.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProfileStateSevice.class},
                (p, m, a) -> m.getName().equals("getResourceManager") ? resources[0]
                        : m.getReturnType() == long.class ? (Object) 1000L : m.getReturnType() == boolean.class ? (Object) true : null));
        // Every resource reports 5 in stock, at least the 2 wood asked; icon and name are derived
        // from the type string.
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

        // Only the wood cost goes through addResource; the money1 cost leaves no entry here.
        assertEquals("[wood -2]", changes.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openingADailyChestOnAMapWithoutTheCenterMarksItTaken() throws Exception {
        // Same map and guest-mode setup as the first test.
        LogicMap map = RoadManagerTest.newMap(20, fake(MapRegions.class));
        ServiceLocator.register(fake(GameService.class, "isGuestMode", true));
        // A started activity, so that the award window posted to the view opens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(map);
        ServiceLocator.register(fake(BonusService.class));
        ServiceLocator.register(fake(ContentService.class));
        // A fresh manager is registered, so no chest is marked taken before the click.
        ExpeditionManager expeditions = new ExpeditionManager();
        ServiceLocator.setExpeditionManager(expeditions);
        // No expedition run today, so the first chest, whose goal is 0, can be opened.
        ArrayList<HashMap<String, Object>> goals = new ArrayList<HashMap<String, Object>>();
        // Goals 0, 5 and 10 all award daily_chest; only the first, goal 0, is checked.
        for (int goal : new int[] {0, 5, 10}) {
            HashMap<String, Object> entry = new HashMap<String, Object>();
            entry.put("goal", goal);
            entry.put("award_bonus", "daily_chest");
            goals.add(entry);
        }
        HashMap<String, Object> center = new HashMap<String, Object>();
        center.put("dailyGoals", goals);
        // The private expedition center config gets only dailyGoals.
        Field config = StaticInfo.class.getDeclaredField("_expeditionCenter");
        config.setAccessible(true);
        config.set(StaticInfo.instance(), center);
        // Adds a daily_chest bonus to the private bonus map. apply and fakeApply return the same
        // three drops: money1 100, money2 2, exp 50.
        Field bonuses = StaticInfo.class.getDeclaredField("_bonuses");
        bonuses.setAccessible(true);
        final ArrayList<BonusDropItem> drop = new ArrayList<BonusDropItem>();
        drop.add(new BonusDropItem("money1", 100));
        drop.add(new BonusDropItem("money2", 2));
        drop.add(new BonusDropItem("exp", 50));
        ((HashMap<String, Bonus>) bonuses.get(StaticInfo.instance())).put("daily_chest", new Bonus() {
            @Override
            public ArrayList<BonusDropItem> apply() { return drop; }

            @Override
            public ArrayList<BonusDropItem> fakeApply() { return drop; }
        });

        // The dialog is read straight after construction, without a looper run.
        new DailyProgressDialog();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The window's own layout has a chest1_image too; the live one is in the item row.
        ((ViewGroup) progress.findViewById(R.id.itemsLayout)).getChildAt(0).findViewById(R.id.chest1_image).performClick();
        // Runs the posted work so the award window opens.
        ShadowLooper.idleMainLooper();
        // Closing the award window opens the chest.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        // Index 0 is the chest whose goal is 0.
        assertTrue(expeditions.getDailyChestTaken(0));
    }
}
