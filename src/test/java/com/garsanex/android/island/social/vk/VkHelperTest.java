/*
 * Exercises the VK sign-in gate in VkHelper under Robolectric. Joining a group or posting to the
 * wall without a session starts VKServiceActivity and calls no listener. A login error that
 * IslandActivity receives as an activity result reaches the listener that vkLogin queued, and the
 * queue mActivityResult is then empty. Each test registers a NetworkService proxy that answers
 * true to boolean queries. Setting up IslandActivity can throw NullPointerException because no
 * game is built here, and the test swallows it.
 */
package com.garsanex.android.island.social.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.services.NetworkService;
import com.garsanex.android.island.services.ServiceLocator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VkHelperTest {

    // Nobody is signed in to VK, so joining the game's group first opens VK's login screen; nothing is sent.
    @Test
    public void groupJoinWithoutSignInEndsAtTheVkLoginScreen() {
        // This test gives the activity a GL view attached to the shared director, so the helper
        // has a host for its work.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NetworkService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true : null));
        final ArrayList<String> calls = new ArrayList<String>();

        // Each callback adds its name to calls, so an empty list shows that neither success nor
        // error fired before login.
        VkHelper.instance().openGroup(VkHelper.VK_GAMES_GROUP_ID, new VkHelper.VKSdkRequestListener() {
            public void onSuccess(VKResponse response, HashMap<String, Object> params) { calls.add("success"); }
            public void onError(VKError error) { calls.add("error"); }
        });
        ShadowLooper.idleMainLooper();

        // Robolectric records the intents the activity starts; the next one must be the VK login
        // screen.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.vk.sdk.VKServiceActivity", login.getComponent().getClassName());
        assertTrue(calls.isEmpty());
    }

    // VK's login screen answers the activity with an error; the activity hands it to the listener that vkLogin queued.
    @Test
    public void loginErrorHandedToTheActivityReachesTheQueuedListener() {
        ActivityController<IslandActivity> controller = Robolectric.buildActivity(IslandActivity.class);
        // setup runs the activity lifecycle. If it stops with NullPointerException,
        // controller.get() still returns the created activity.
        try {
            controller.setup();
        } catch (NullPointerException gameNotBuilt) {
        }
        IslandActivity activity = controller.get();
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NetworkService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true : null));
        final ArrayList<Object> calls = new ArrayList<Object>();
        // Both callbacks store what they receive, so the asserts can check that exactly one
        // arrived and which object it was.
        VkHelper.instance().vkLogin(new VkHelper.VkOnActivityResult() {
            public void onResult(VKAccessToken res) { calls.add(res); }
            public void onError(VKError error) { calls.add(error); }
        });
        Intent login = shadowOf(activity).getNextStartedActivity();

        // registerObject's result travels as the vk_extra_error_id extra, which lets the receiver
        // recover this same VKError instance, as assertSame checks.
        VKError error = new VKError(VKError.VK_CANCELED);
        try {
            shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("vk_extra_error_id", error.registerObject()));
        } catch (NullPointerException gameNotBuilt) {
            // the game's own hand-on comes last and has no game here
        }

        assertEquals(1, calls.size());
        assertSame(error, calls.get(0));
        // Delivering the result also removes the queued listener, so a second result would find no
        // listener.
        assertTrue(VkHelper.instance().mActivityResult.isEmpty());
    }

    // Not signed in to VK, a wall post first opens VK's login screen.
    @Test
    public void wallPostWithoutSignInOpensTheVkLoginScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This test sets only CCDirector.theApp and no GL view, and the login screen is still
        // started from this activity.
        CCDirector.theApp = activity;
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NetworkService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true : null));

        VkHelper.instance().makeWallPost("text", null, "link", null);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.vk.sdk.VKServiceActivity", login.getComponent().getClassName());
    }
}
