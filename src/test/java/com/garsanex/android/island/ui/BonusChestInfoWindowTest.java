/*
 * Opens BonusChestInfoWindow with null for its fourth and fifth arguments and checks that the
 * dialog shows. A GL view is attached to the shared director so the window has a host, and a
 * ContentService proxy returns null for every method. The After hook dismisses any dialogs left
 * open.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;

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
public class BonusChestInfoWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chestWithoutAwardListOpens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ContentService.class},
                (proxy, method, args) -> null));

        BonusChestInfoWindow.show("Chest", "Nothing listed", "chest.png", null, null, "OK");
        // Runs the main-thread work, so the dialog is shown before the assert reads it.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
