/*
 * Checks that buying a blueprint part in the trader resources window, when the profile holds
 * enough of every needed resource, hands exactly that part to the blueprint manager. The test
 * builds an IslandActivity by hand, gives it a cocos2d surface attached to the shared director,
 * and clears the static resource price list by reflection. It registers one dynamic proxy as the
 * profile-state and content service, serving a resource manager that reports 5 of everything and a
 * blueprint manager that records each granted part. It then shows the window for an item needing 2
 * wood, clicks buy and expects one recorded part; the @After hook dismisses every dialog shown.
 */
package com.garsanex.android.island.ui.dealershop;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ContentService;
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
public class TraderResourcesWindowsTest {
    /**
     * Parts granted by the fake blueprint manager, each stored as name_number; JUnit makes a new
     * instance for each test, so the list starts empty.
     */
    private final ArrayList<String> parts = new ArrayList<String>();

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        // Runs what the dismissals queued on the main looper, so no window state carries into the
        // next test.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buyingABlueprintPartWithAllResourcesOwnedGrantsThePart() throws Exception {
        // get() creates the activity without driving its lifecycle, which is why the test sets the
        // content view and attaches the director itself.
        IslandActivity activity = Robolectric.buildActivity(IslandActivity.class).get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        LogManager.init(activity);
        // No resource has a money2 price, so owning every resource leaves nothing to pay.
        Field prices = StaticInfo.class.getDeclaredField("_resourcesPrice");
        prices.setAccessible(true);
        prices.set(StaticInfo.instance(), new ArrayList<Object>());
        // Reports 5 of any type, above the 2 wood asked, and ignores additions, so the count never
        // changes during the purchase.
        final ResourceManager resources = new ResourceManager() {
            @Override
            public long getResourceCount(String type) { return 5; }

            @Override
            public void addResource(String type, long count) { }
        };
        final BlueprintsManager blueprints = new BlueprintsManager() {
            @Override
            public boolean addBlueprintPart(String name, int number, int count) {
                parts.add(name + "_" + number);
                return true;
            }
        };
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getResourceManager"))
                        return resources;
                    if (method.getName().equals("getBlueprintManager"))
                        return blueprints;
                    if (method.getName().equals("getLevel"))
                        return 10;
                    Class<?> type = method.getReturnType();
                    // Returning null where boolean, long or int is declared would make the proxy
                    // call throw, so these get true, 0L and 0; every other return type gets null.
                    return type == boolean.class ? (Object) true : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                }));
        HashMap<String, Object> need = new HashMap<String, Object>();
        need.put("wood", 2);
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("name", "tower");
        info.put("isBlueprint", true);
        // The part number is given as the string "3"; the expected "tower_3" means it reaches
        // addBlueprintPart as 3 joined to the name "tower".
        info.put("partNum", "3");
        info.put("resources", need);

        TraderResourcesWindows.show(info);
        ShadowLooper.idleMainLooper();
        // getLatestDialog gives the most recently shown dialog, so this clicks buy in the window
        // opened just above.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_buy).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, parts.size());
        assertEquals("tower_3", parts.get(0));
    }
}
