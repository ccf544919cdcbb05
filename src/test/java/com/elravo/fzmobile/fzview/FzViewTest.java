/*
 * Drives an FzView inside a Robolectric activity, with binds to FzService answered by a created
 * service's binder, and checks what happens once the main looper is idled. One test opens the
 * portal page and counts the observer's show callbacks while the service stays logged out. A
 * helper stores settings with a chosen debug flag, then has the page ask for another development
 * host. The two host tests check whether that request starts the service again.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.fzview.observer.FzViewObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class FzViewTest {

    @Test
    public void portalOpensAndWaitsForTheLoginTheHiddenSignatureNeverGives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Routing the bind to a created FzService's binder gives the view a working service
        // without a system bind.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, FzService.class),
                Robolectric.buildService(FzService.class).create().get().onBind(null));
        // A one-element array lets the anonymous observer raise a count that the test can read.
        final int[] shown = {0};
        FzView view = new FzView(activity);
        // Only onShow is counted; the other callbacks do nothing, and getPlayerInfo returns null.
        view.addObserver(new FzViewObserver() {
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
        });
        activity.setContentView(view);

        view.getController().showFunzay(Constants.Location.PAGE_EMPTY);
        // Runs the posted main-thread work so that the show callback has arrived before the
        // asserts.
        ShadowLooper.idleMainLooper();

        assertEquals(1, shown[0]);
        assertFalse(view.getFzService().isLoggedIn());
    }

    /** Stores service settings with the given debug flag, then lets the page ask for another host. */
    private static Activity askForAnotherHost(boolean debugMode) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, FzService.class),
                Robolectric.buildService(FzService.class).create().get().onBind(null));
        // The settings are saved before the view is built, so the service it binds to starts from
        // them; the last argument is the debug flag.
        IoHelper.saveObject(activity, FzService.SERVICE_SETTINGS,
                new Settings("http://127.0.0.1:8080/", "key", "secret", null, null, debugMode));
        FzView view = new FzView(activity);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        // Forgets services started during view setup, so a later check sees only a start caused by
        // the host change.
        shadowOf(activity.getApplication()).clearStartedServices();

        view.getControllerMain().changeDevelopmentServer("http://127.0.0.1:9/");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aPageCannotMoveTheServiceToAnotherHostOutsideDebugMode() throws Exception {
        Activity activity = askForAnotherHost(false);

        // Null means no service start was recorded after the page asked for the new host.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void inDebugModeTheServiceRestartsAgainstTheNewHost() throws Exception {
        Activity activity = askForAnotherHost(true);

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The restart intent carries the new Settings under "KEY_SETTINGS". Its host follows the
        // request, while the consumer key carries over from the stored settings.
        Settings settings = (Settings) started.getSerializableExtra("KEY_SETTINGS");
        assertEquals(URI.create("http://127.0.0.1:9/"), settings.getHost());
        assertEquals("key", settings.getGameValuesProvider().getConsumerKey());
    }
}
