/*
 * Checks that a tourist helper window opened without a delegate does not block the next one. After
 * the first dialog is dismissed, a second showTouristHelper call must produce a new dialog. Setup
 * matches the other window tests: a started activity whose GL view is attached to the shared
 * director.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Dialog;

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
public class TouristWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aWindowWithoutADelegateOnceClosedLetsTheNextOneShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);

        // Null delegate, null trailing arguments and zero numbers; the looper run lets the window
        // show.
        TouristWindow.showTouristHelper("Tourist", null, "Hello", 0, 0, 0, null, null);
        ShadowLooper.idleMainLooper();
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        ShadowLooper.idleMainLooper();
        TouristWindow.showTouristHelper("Tourist", null, "Hello again", 0, 0, 0, null, null);
        ShadowLooper.idleMainLooper();

        // assertNotSame compares identity, so it fails if the second call showed nothing and the
        // first dialog is still the latest.
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }
}
