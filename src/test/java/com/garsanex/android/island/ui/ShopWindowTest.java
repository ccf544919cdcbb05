/*
 * Robolectric test that a second showAtTab call, made before the shop from the first call is
 * built, throws nothing and leaves the cocos2d director paused.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsanex.android.island.TutorialController;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ShopWindowTest {

    /**
     * Resumes the shared director, turns touch dispatch back on and clears the tutorial flag, so
     * these singletons are back in a running state for the next test.
     */
    @After
    public void restore() {
        CCDirector.sharedDirector().resume();
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void choosingATabAgainBeforeTheShopIsBuiltDoesNotCrash() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        ShopWindow shop = new ShopWindow();

        // No looper idle between the two calls, so nothing the first call posts to the main looper
        // has run when the second starts.
        shop.showAtTab(2);
        shop.showAtTab(4);

        assertTrue(CCDirector.sharedDirector().getIsPaused());
    }
}
