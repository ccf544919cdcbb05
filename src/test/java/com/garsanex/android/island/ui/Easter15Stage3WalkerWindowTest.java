/*
 * Checks that the Easter stage 3 walker trade window charges a money1 cost through the profile
 * service. A logic map is built with a proxy MapRegions, and a walker is placed at the origin. One
 * proxy serves as both ProfileStateSevice and ContentService: it hands out an inert
 * ResourceManager and records every applyMoney call in spent. A condition asking 100 money1 for an
 * egg is shown and its first button clicked. The recorded calls must then be exactly applyMoney1
 * with -100.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadManagerTest;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Easter15Stage3WalkerWindowTest {
    /**
     * One entry per applyMoney call, as method name plus first argument; the whole list is
     * compared as a string, so an extra or missing call fails.
     */
    private final ArrayList<String> spent = new ArrayList<String>();

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds one trade entry with the three keys the condition uses: type, drop name and amount.
     */
    private static HashMap<String, Object> item(String type, String name, int amount) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("mType", type);
        item.put("mDropName", name);
        item.put("mAmount", amount);
        return item;
    }

    @Test
    public void tradingForAMoney1CostTakesTheMoney1() throws Exception {
        // The MapRegions proxy answers true for boolean methods, 1 for other primitives and null
        // for objects, which is all newMap gets here.
        LogicMap map = RoadManagerTest.newMap(20, (MapRegions) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MapRegions.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true : method.getReturnType().isPrimitive() ? (Object) 1 : null));
        MapTouchStaff walker = new MapTouchStaff(map, CGPoint.zero(), false);
        // The running app is cast to IslandActivity rather than building a plain Activity; the
        // cast fails if CCDirector.theApp is another type.
        IslandActivity activity = (IslandActivity) CCDirector.theApp;
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Replaces the private price list on the StaticInfo singleton with an empty one through
        // reflection.
        Field prices = StaticInfo.class.getDeclaredField("_resourcesPrice");
        prices.setAccessible(true);
        prices.set(StaticInfo.instance(), new ArrayList<Object>());
        // addResource does nothing, so only money calls reach the record.
        final ResourceManager resources = new ResourceManager() {
            @Override
            public void addResource(String type, long count) { }
        };
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getResourceManager"))
                        return resources;
                    // startsWith catches applyMoney1 and any other applyMoney variant; args[0] is
                    // the signed amount, -100 here.
                    if (method.getName().startsWith("applyMoney"))
                        spent.add(method.getName() + " " + args[0]);
                    Class<?> type = method.getReturnType();
                    // Every other call gets true, 0L, 0 or null by its return type.
                    return type == boolean.class ? (Object) true : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                }));
        ArrayList<HashMap<String, Object>> asks = new ArrayList<HashMap<String, Object>>();
        asks.add(item("money1", "money1", 100));
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // The egg given has amount 0; the assertion covers only what is asked.
        condition.put("gives", item("resource", "egg", 0));
        condition.put("asks", asks);

        Easter15Stage3WalkerWindow.show(walker, condition, () -> { });
        ShadowLooper.idleMainLooper();
        // The click runs synchronously, so spent is checked without idling the looper again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_first).performClick();

        assertEquals("[applyMoney1 -100]", spent.toString());
    }
}
