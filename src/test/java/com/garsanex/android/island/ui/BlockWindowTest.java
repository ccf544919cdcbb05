/*
 * Exercises the blocking wait window under Robolectric in landscape. Each test starts an activity
 * and attaches a cocos2d GL view to the shared director, then calls WindowUtils. It then idles the
 * main looper so posted window work runs before the shown dialogs are checked. Teardown hides and
 * dismisses everything, so no window carries over through static state.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garsanex.android.island.R;

import java.util.ArrayList;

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
public class BlockWindowTest {

    @After
    public void closeWindows() {
        // hideBlockWindow runs first, so any window the utility still tracks is released before
        // leftover dialogs are dismissed directly.
        WindowUtils.hideBlockWindow();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        // Runs dismiss or hide work posted to the main looper inside this test, not at the start
        // of the next one.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void blockWindowShowsItsTextAndItsCancelButtonClosesItAndCallsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        final ArrayList<String> calls = new ArrayList<String>();

        WindowUtils.showBlockWindow("Please wait", () -> calls.add("cancel"));
        // Nothing shows until the looper is idled, because the window is built from posted work.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please wait", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        // calls counts listener invocations, so the click must close the dialog and run the
        // listener exactly once.
        dialog.findViewById(R.id.but_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, calls.size());
    }

    @Test
    public void twoRequestsBeforeTheFirstWindowIsBuiltLeaveNoWindowAfterHide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);

        // Both requests are queued before the looper runs, so neither window exists yet; the one
        // later hide must still leave every shown dialog closed.
        WindowUtils.showBlockWindow("Please wait", null);
        WindowUtils.showBlockWindow("Please wait", null);
        ShadowLooper.idleMainLooper();
        WindowUtils.hideBlockWindow();
        ShadowLooper.idleMainLooper();

        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }

    @Test
    public void hidingBeforeTheWindowIsBuiltLeavesNoWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);

        // The hide reaches the utility before the posted build runs, and the test requires that
        // the later build leaves nothing showing.
        WindowUtils.showBlockWindow("Please wait", null);
        WindowUtils.hideBlockWindow();
        ShadowLooper.idleMainLooper();

        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }
}
