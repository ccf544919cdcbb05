/*
 * Robolectric test that the main panel's store button lists a stored building and that tapping the
 * building takes it out. It builds an IslandActivity without running its lifecycle and registers a
 * proxy for four service interfaces, a real social manager and fabric warehouse manager, and a
 * stub warehouse. The stub has capacity 4 and holds one object, villa with uniq 42. The test
 * checks the grid's contents, that a tap closes the dialog, and which uniq was returned.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.FabricWarehouseManager;
import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.MainPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.Warehouse;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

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
public class WarehouseWindowTest {
    /**
     * Uniq values passed to returnBuildingByUniq, in call order.
     */
    private final ArrayList<Long> returned = new ArrayList<Long>();

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void storeButtonListsTheStoredBuildingAndTappingItTakesItOut() {
        // get() without setup() creates the activity but runs none of its lifecycle callbacks, so
        // its onCreate never runs here.
        Activity activity = Robolectric.buildActivity(IslandActivity.class).get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        // One-element holders let the proxy lambda return managers that are assigned only after it
        // is registered; it reads them at call time.
        final ResourceManager[] resources = new ResourceManager[1];
        final BlueprintsManager[] blueprints = new BlueprintsManager[1];
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class, MapObjectInfoService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getResourceManager"))
                        return resources[0];
                    if (method.getName().equals("getBlueprintManager"))
                        return blueprints[0];
                    // info gives every object the same icon entry.
                    if (method.getName().equals("info")) {
                        HashMap<String, Object> info = new HashMap<String, Object>();
                        info.put("icon", "villa.png");
                        return info;
                    }
                    Class<?> type = method.getReturnType();
                    // Methods returning String[] get an empty array rather than null.
                    if (type == String[].class)
                        return new String[0];
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        ServiceLocator.register(new IslandSocialManager());
        ServiceLocator.register(new FabricWarehouseManager());
        resources[0] = new ResourceManager();
        blueprints[0] = new BlueprintsManager() {
            @Override
            public Set<String> getAllNames() { return new HashSet<String>(); }
        };
        HashMap<String, Object> villa = new HashMap<String, Object>();
        villa.put("name", "villa");
        villa.put("uniq", 42L);
        final ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
        objects.add(villa);
        // Warehouse stub with capacity 4, one ordinary object and no special objects; returning a
        // building only records its uniq and leaves the objects list unchanged.
        ServiceLocator.register(new Warehouse() {
            @Override
            public int getCapacity() { return 4; }

            @Override
            public ArrayList<HashMap<String, Object>> getObjects() { return objects; }

            @Override
            public ArrayList<HashMap<String, Object>> getSpecialObjects() { return new ArrayList<HashMap<String, Object>>(); }

            @Override
            public void returnBuildingByUniq(Long uniq) {
                returned.add(uniq);
            }
        });

        new MainPanel().onStoreClicked(null);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gridview);
        // With capacity 4 and one stored object, the grid is expected to report 8 cells; the
        // window's adapter works out this count.
        assertEquals(8, grid.getAdapter().getCount());
        TextView name = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.label_name);
        assertEquals("villa", name.getText().toString());

        // Tapping cell 0 should close the dialog and return the villa by its uniq, 42.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(42L, (long) returned.get(0));
    }
}
