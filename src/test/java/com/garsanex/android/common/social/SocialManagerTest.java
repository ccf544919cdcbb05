/*
 * Feeds SocRequestListener a server reply holding only error code 2, with no message, and checks
 * that the error alert still opens with the error title. The landscape qualifier loads the
 * landscape layouts the alert uses in the game.
 */
package com.garsanex.android.common.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.R;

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
public class SocialManagerTest {

    // The server names no field when it reports a missing parameter: the error alert still shows.
    @Test
    public void missingParameterErrorWithoutAMessageShowsTheErrorAlert() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Hash checking is switched off so the reply's made-up hash "0" does not stop it from
        // being parsed.
        new RequestManager(activity).setIgnoreHash(true);

        // SocRequestListener is an inner class, so it needs a SocialManager; the reply arrives as
        // raw bytes, as from the network.
        new SocialManager().new SocRequestListener(false).onSuccess(1, "hash=0&json={\"error\":2}".getBytes());
        // Runs the posted work that opens the alert before the dialog is looked up.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }
}
