/*
 * Robolectric test that opening and closing the exact-amount window leaves the slider of the
 * donation window in charge of the amount. A proxy stands in for the game, profile-state and
 * content services: getMoney1 reports a balance of 20000 and other calls get false, zero or null
 * by return type. The donation is captured by the callback passed to IdolWindow.show.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;

import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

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
public class IdolWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void closingTheExactAmountWindowLeavesTheSliderSettingTheDonation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    // Picking the default by return type keeps unstubbed primitive-returning calls
                    // from getting null, which a proxy turns into NullPointerException.
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("getMoney1") ? (Object) 20000L
                            : type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        final ArrayList<Long> donated = new ArrayList<Long>();
        // Each confirmed donation is appended here, so the final list also shows that OK fired
        // exactly once.
        IdolWindow.show(value -> donated.add(value));
        ShadowLooper.idleMainLooper();
        Dialog idol = ShadowDialog.getLatestDialog();

        idol.findViewById(R.id.btn_accurate).performClick();
        ShadowLooper.idleMainLooper();
        // After the button click the exact-amount window is the latest dialog; the idol dialog
        // reference was saved before it opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_close).performClick();
        ShadowLooper.idleMainLooper();
        ((SeekBar) idol.findViewById(R.id.donateSeekBar)).setProgress(3);
        // With a balance of 20000 and the slider set to position 3 just above, OK is expected to
        // donate 13000; IdolWindow maps slider position to amount.
        idol.findViewById(R.id.btn_ok).performClick();

        assertEquals(Arrays.asList(13000L), donated);
    }
}
