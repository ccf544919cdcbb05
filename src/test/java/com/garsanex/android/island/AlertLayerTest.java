/*
 * Shows a two-button alert through AlertLayer.showAlert over a cocos2d view and inspects the
 * dialog Robolectric records. The title, the body and the second button's label are checked, the
 * label being read from TextView01. Clicking but_second must call only the second listener and
 * close the dialog.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AlertLayerTest {

    @Test
    public void alertShowsItsTextsAndItsButtonsCallTheirListeners() {
        // Same setup as the game: a GL surface as the content view with the director attached to
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Records which listeners ran, in order.
        final ArrayList<String> calls = new ArrayList<String>();

        AlertLayer.showAlert("Storm", "The harbour is closed", "Wait", new AlertLayer.OnClickListener() {
            public void onClick() { calls.add("wait"); }
        }, "Leave", new AlertLayer.OnClickListener() {
            public void onClick() { calls.add("leave"); }
        });
        // Runs the posted work that builds and shows the dialog.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Storm", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("The harbour is closed", ((TextView) dialog.findViewById(R.id.info_text)).getText().toString());
        assertEquals("Leave", ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString());

        // Clicks the second button and idles so any posted dismissal runs before the checks.
        dialog.findViewById(R.id.but_second).performClick();
        ShadowLooper.idleMainLooper();
        // Only "leave" is recorded: the first button's listener did not run.
        assertEquals(Arrays.asList("leave"), calls);
        assertFalse(dialog.isShowing());
    }
}
