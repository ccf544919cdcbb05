/*
 * Opens the extra menu through MainPanel.actionExtra over a cocos2d view, with a social manager
 * and a proxy for BonusService and GraphicsService registered. It then clicks the Google+ button.
 * In this environment the click must close the menu and open an alert saying Google Play services
 * are unavailable. Every dialog still shown is dismissed after the test.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.GraphicsService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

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
public class GooglePlusWindowTest {

    /**
     * Dialogs left open would stay in Robolectric's dialog list, so each one is dismissed and the
     * looper idled.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInButtonOfTheExtraMenuReportsThatPlayServicesAreMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(new IslandSocialManager());
        // The proxy answers 0 for int returns, false for boolean returns and null for everything
        // else.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{BonusService.class, GraphicsService.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null));
        new MainPanel().actionExtra(null);
        ShadowLooper.idleMainLooper();
        // The latest dialog at this point is the extra menu.
        Dialog extra = ShadowDialog.getLatestDialog();

        extra.findViewById(R.id.but_google_plus).performClick();
        ShadowLooper.idleMainLooper();

        // The menu closed, and the newest dialog is now the alert, whose body text is checked.
        assertFalse(extra.isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.google_play_services_unavailable), ((TextView) alert.findViewById(R.id.info_text)).getText().toString());
    }
}
