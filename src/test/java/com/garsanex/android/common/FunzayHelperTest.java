/*
 * Checks, under Robolectric, that the helper lays its portal over a cocos2d surface and binds the
 * Fz service, and that asking for the portal without a completed login only raises the game's HTTP
 * error toast. The test builds an activity, attaches the director to a GL view and gives
 * Robolectric a live service binder. It then starts the helper with an observer that counts onShow
 * calls and with a config whose host is a loopback address. The main looper is idled after each
 * step, so work the helper posts runs before the next call or assertion.
 */
package com.garsanex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzview.observer.FzViewObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.GameConfig;
import com.garsanex.android.island.R;

import java.net.URI;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunzayHelperTest {

    /**
     * FunzayHelper is driven through static methods, so stopping it after every test keeps a
     * portal started here from carrying into the next test.
     */
    @After
    public void stopPortal() {
        FunzayHelper.stop();
    }

    // The portal is laid over the game and its service bound, but the service never logs in without
    // the hidden signature, so opening it only shows the game's error toast and the portal stays hidden.
    @Test
    public void openingThePortalWithoutLoginShowsTheErrorToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The director's static activity field is set before the GL view is created and attached,
        // as the game does on start.
        CCDirector.theApp = activity;
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Robolectric answers the helper's bindService for this component with the binder of an
        // FzService built here, so binding connects without an Android process.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, FzService.class),
                Robolectric.buildService(FzService.class).create().get().onBind(null));
        // A one-element array lets the anonymous observer change a count held by the test method,
        // because locals it captures must stay effectively final.
        final int[] shown = {0};
        FunzayHelper.start(new FzViewObserver() {
            public void onUserReward(String id, int count) {}
            public void onShow() { shown[0]++; }
            public void onHide() {}
            public void onOfferShow() {}
            public void onOfferHide() {}
            public void onEventsCountChange(int evcount) {}
            public void onUserData(String data) {}
            public PlayerInfo getPlayerInfo() { return null; }
            public void didReceiveUnknownJSMessage(String message, String data) {}
            public void onNewsUpdate(int newsCount) {}
        }, new GameConfig() {
            public String getConsumerKey() { return "key"; }
            public String getConsumerSecret() { return "secret"; }
            public String getGameVersion() { return "1.0"; }
            public String getPlayerLevel() { return "5"; }
            public URI getHost() { return URI.create("http://127.0.0.1:1/"); }
            public boolean isDebugMode() { return false; }
            public boolean isGcmEnabled() { return false; }
            public String getCustomGcmSenderID() { return null; }
        });
        // Runs the posted service connection and startup work before the portal is requested.
        ShadowLooper.idleMainLooper();

        FunzayHelper.showFunzay2();
        ShadowLooper.idleMainLooper();

        // The overlay view exists even though it was never shown, because start created it.
        assertNotNull(FunzayHelper.getView());
        assertEquals(activity.getString(R.string.funzay_http_error_override), ShadowToast.getTextOfLatestToast());
        // onShow was never called, so the portal stayed hidden.
        assertEquals(0, shown[0]);
    }
}
