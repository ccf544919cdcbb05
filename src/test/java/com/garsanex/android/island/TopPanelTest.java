/*
 * Checks that the top panel's add-money button opens the bank and that, with no store able to
 * sell, the bank shows the update-the-store message. One proxy stands in for the game, profile,
 * content and network services, and the tutorial is marked over for the test.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.NetworkService;
import com.garsanex.android.island.services.ProfileStateSevice;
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
public class TopPanelTest {

    /**
     * Dismisses every shown dialog and resets the shared tutorial flag, so the next test starts
     * from a clean state.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void addMoneyButtonOpensTheBankWhichReportsThatNoStoreCanSell() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class, NetworkService.class},
                (proxy, method, args) -> {
                    // isOnline answers true. Every other method gets false, 0, 0L, 0f or null, by
                    // return type.
                    if (method.getName().equals("isOnline"))
                        return true;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
                }));

        // The looper is idled so the bank and its alert are shown before the latest dialog is
        // read.
        new TopPanel(true).addMoney(null);
        ShadowLooper.idleMainLooper();

        Dialog alert = ShadowDialog.getLatestDialog();
        // The alert's info text must match the update_google_play string resource.
        assertEquals(activity.getString(R.string.update_google_play), ((TextView) alert.findViewById(R.id.info_text)).getText().toString());
    }
}
