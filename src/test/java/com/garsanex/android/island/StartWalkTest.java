/*
 * Launches the app's launcher activity under Robolectric and walks its window's view tree. Every
 * shown leaf and every clickable group must have a nonzero size and lie wholly inside the display.
 * Each clickable control not yet touched gets a synthetic tap, and the view left pressed by that
 * tap must be the control itself. A tap that brings up a new, showing dialog starts the same walk
 * over that dialog's window with one touch fewer.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Walks from the launcher's first screen on a 360x740 dp phone, touching each control up to three touches deep. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartWalkTest {
    /**
     * Shared by every nested walk, so a control is tapped at most once even if a dialog's walk
     * reaches it again.
     */
    private final List<View> touched = new ArrayList<>();

    @Test
    public void everyControlOnTheWayInHasRoomOnTheScreenAndTakesATouch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first resolved launcher activity; get(0) throws if the package declares none.
        String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        ActivityController<? extends Activity> start = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main);
        try {
            start.setup();
        } catch (NullPointerException encryptedConfig) {
            // README: the start ends where the game first reads an encrypted config; the walk goes on from what shows.
            start.visible();
        }
        ShadowLooper.idleMainLooper();
        // With 3, taps on the first screen open dialogs walked at 2, then 1. At 0, controls are
        // only checked for room.
        walk(start.get().getWindow().getDecorView(), 3);
    }

    private void walk(View root, int touches) {
        Rect screen = new Rect(0, 0, root.getResources().getDisplayMetrics().widthPixels, root.getResources().getDisplayMetrics().heightPixels);
        for (View control : controls(root, new ArrayList<>())) {
            Rect place = new Rect();
            // getGlobalVisibleRect returns false for a fully clipped view, so such a control fails
            // here too.
            assertTrue(name(control) + " has room on the screen", control.getWidth() > 0 && control.getHeight() > 0
                    && control.getGlobalVisibleRect(place) && screen.contains(place));
            if (touches == 0 || !control.hasOnClickListeners() || touched.contains(control)) continue;
            touched.add(control);
            // Kept so that a dialog already shown before this tap is not walked again as if the
            // tap had opened it.
            Dialog before = ShadowDialog.getLatestDialog();
            assertSame(name(control) + " takes a touch at its centre", control, touch(root, place.centerX(), place.centerY()));
            ShadowLooper.idleMainLooper();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown != before && shown.isShowing()) walk(shown.getWindow().getDecorView(), touches - 1);
        }
    }

    /** The shown views that a player sees or touches: every visible leaf and every clickable group. */
    private static List<View> controls(View view, List<View> found) {
        if (!view.isShown()) return found;
        // Groups without a listener are skipped themselves, but their children are still searched.
        if (!(view instanceof ViewGroup) || view.hasOnClickListeners()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) controls(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Sends a tap at (x, y) and answers which view handled it. */
    private static View touch(View root, float x, float y) {
        // The call answers whether any view consumed ACTION_DOWN at time 0.
        assertTrue("the tap at " + x + "," + y + " is taken", root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
        // Idling past the tap timeout lets a press that was delayed inside a scrolling container
        // take effect before the pressed state is read.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout(), TimeUnit.MILLISECONDS);
        View handler = pressed(root);
        // The UP at 10 ms completes the click so the listener runs. Its return value is not
        // checked.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        return handler;
    }

    /**
     * Searches children before the view itself, so the innermost pressed view wins; a pressed
     * button inside a pressed group yields the button.
     */
    private static View pressed(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View p = pressed(((ViewGroup) view).getChildAt(i));
                if (p != null) return p;
            }
        }
        return view.isPressed() ? view : null;
    }

    private static String name(View view) {
        // Uses the id's resource entry name when there is one, otherwise the class's simple name.
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
    }
}
