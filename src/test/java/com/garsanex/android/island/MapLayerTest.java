/*
 * Covers two behaviours of the map layer: the zoom cycle driven by the "ActionNextZoom"
 * notification, and the clamping of scrolls to the map's borders. Each test builds the layer over
 * a Robolectric activity, with a graphics manager and a fake game service registered in the
 * service locator.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import java.util.ArrayList;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapLayerTest {
    /**
     * Registers the graphics manager and a fake GameService before building the layer, then gives
     * it a 2000 by 1500 map, the sizes the border test checks against.
     */
    private static MapLayer newLayer() {
        IslandActivity activity = Robolectric.buildActivity(IslandActivity.class).get();
        ServiceLocator.register(new GraphicsManager(activity));
        ServiceLocator.register(RoadManagerTest.fake(GameService.class));
        MapLayer layer = new MapLayer();
        layer.setBordersAndLocations(0, 0, 2000, 1500, 0, 0);
        return layer;
    }

    @Test
    public void nextZoomStepsThroughTheFourLevelsAndBackToTheFirst() {
        MapLayer layer = newLayer();
        final ArrayList<Object> levels = new ArrayList<Object>();
        // Records the data of each zoom-changed notification, in the order they arrive.
        NotificationObserver zoom = new NotificationObserver("NotifyMapZoomChanged") {
            @Override
            public void onMessage(Object sender, Object data) {
                levels.add(data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(zoom);
        layer.onEnter();

        // Four steps from the starting level make a full cycle: starting at 1 the levels go 2, 3,
        // then wrap to 0, then back to 1.
        for (int i = 0; i < 4; i++)
            NotificationCenter.defaultCenter().postNotification("ActionNextZoom", null, null);
        layer.onExit();
        // Removing the observer keeps later tests' zoom notifications out of this list.
        NotificationCenter.defaultCenter().removeObserver(zoom);

        assertEquals("[2, 3, 0, 1]", levels.toString());
    }

    @Test
    public void panningStopsAtTheMapBorders() {
        MapLayer layer = newLayer();
        CGSize win = CCDirector.sharedDirector().winSize();

        // A huge positive scroll has to be clamped at the origin; otherwise the layer would move
        // right past the map's top-left corner.
        layer.scrollBy(CGPoint.ccp(100000, 100000));
        assertEquals(0, layer.getPosition().x, 0.5f);
        assertEquals(0, layer.getPosition().y, 0.5f);

        layer.scrollBy(CGPoint.ccp(-100000, -100000));
        // The far limit is the map size scaled minus the window size. For scale 1 and a window 800
        // wide, x is -2000 + 800 = -1200. The 1-pixel tolerance covers the int casts.
        assertEquals((int) (-2000 * layer.getScale()) + (int) win.width, layer.getPosition().x, 1f);
        assertEquals((int) (-1500 * layer.getScale()) + (int) win.height, layer.getPosition().y, 1f);
    }
}
