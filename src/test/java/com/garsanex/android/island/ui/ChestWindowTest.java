/*
 * Opens ChestWindow with an empty parameter map, then posts NotifyUpdateWindows through
 * NotificationCenter and checks that the latest dialog is still showing. A GameService proxy
 * returns one shared ChestsManager for getChestsManager, 0 for int methods and null for everything
 * else. The After hook dismisses the dialogs.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.map.ChestsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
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
public class ChestWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unlockedChestStaysOpenWhenUpdated() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // The proxy returns this same instance on every call, so whatever the window changes in it
        // is still there at the next call.
        final ChestsManager chests = new ChestsManager();
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class},
                (proxy, method, args) -> method.getName().equals("getChestsManager") ? chests
                        : method.getReturnType() == int.class ? (Object) 0 : null));

        ChestWindow.show(new HashMap<String, Object>(), null, null, false);
        ShadowLooper.idleMainLooper();
        // The idle that follows lets the window's main-thread reaction to the notification run
        // before the assert.
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
