/*
 * Checks that the main panel's bar slides down out of view when road placing starts and slides
 * back once placing is confirmed. The test posts the two action notifications through the default
 * notification center and steps the shared cocos2d scheduler by hand, because nothing else drives
 * the actions in a unit test.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.graphics.GraphicsManager;

import org.cocos2d.actions.CCScheduler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPanelTest {
    // The first frame of an action only starts it; the second runs it past its half second.
    private static void slide() {
        CCScheduler.sharedScheduler().tick(0.1f);
        CCScheduler.sharedScheduler().tick(1f);
    }

    @Test
    public void barSlidesAwayWhilePlacingAndComesBackWhenPlaced() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The manager is built and dropped at once, before the panel, so only what its constructor
        // does by itself matters here.
        new GraphicsManager(activity);
        MainPanel panel = new MainPanel();
        // The notifications are posted only after onEnter, and onExit at the end detaches the
        // panel so it does not react to notifications from later tests.
        panel.onEnter();

        NotificationCenter.defaultCenter().postNotification("ActionPlaceRoad", null, null);
        slide();
        // The 0.01 tolerance absorbs float rounding left by the move action.
        assertEquals(-250f, panel.getPosition().y, 0.01f);

        NotificationCenter.defaultCenter().postNotification("ActionPlaceOk", null, null);
        slide();
        assertEquals(0f, panel.getPosition().y, 0.01f);
        panel.onExit();
    }
}
