/*
 * Drives a Twitter post with no saved session under Robolectric. The activity hosts a cocos2d GL
 * view attached to the shared director, a NetworkService proxy answers true to each boolean query,
 * and a RequestManager subclass records the URLs it is asked to send instead of sending them.
 * After postToTwitter and an idle of the main looper, the test checks that the session is still
 * invalid, nothing is uploading, no dialog was shown and exactly one stat request went out. The
 * After hook dismisses any dialogs left open, so a later test starts with no windows.
 */
package com.garsanex.android.island.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.NetworkService;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TwitterPostTest {

    @After
    public void closeWindows() {
        // ShadowDialog keeps the dialogs shown during the test; idling the looper afterwards runs
        // the work that the dismissals queue.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    // Without a saved session the post first asks Twitter to authorise; the login fails with no known
    // error code, so the game shows no alert, posts nothing and stays unconnected; only its stat goes out.
    @Test
    public void postWithoutSessionEndsNotAuthorisedWithoutAlert() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Any boolean method, such as a network check, answers true, and any other method answers
        // null.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NetworkService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true : null));
        final ArrayList<String> stats = new ArrayList<String>();
        // The instance is not stored; its override only adds each URL passed to sendCommonRequest
        // to stats.
        new RequestManager(activity) {
            @Override
            public void sendCommonRequest(String url, int timeout, int threadOption, RequestListener listener) {
                stats.add(url);
            }
        };
        TwitterUtil.init(activity);

        SocialHelper.postToTwitter("Built a lighthouse", 5, false);
        // Runs the queued main-thread work, so the authorisation attempt and its failure finish
        // before the asserts read the state.
        ShadowLooper.idleMainLooper();

        assertFalse(TwitterUtil.sessionIsValid());
        assertFalse(TwitterUtil.isUploading());
        assertNull(ShadowDialog.getLatestDialog());
        // The one request is the stat for the post; a failed login must add no second request.
        assertEquals(1, stats.size());
        assertEquals("http://stats.example/action.php?type=post&link=twt_island", stats.get(0));
    }
}
