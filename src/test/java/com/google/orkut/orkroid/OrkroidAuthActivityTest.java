/*
 * Checks that OrkroidAuthActivity, once set up, finishes on its own with RESULT_CANCELED and an
 * exception of type q in the result intent's "exception" extra.
 */
package com.google.orkut.orkroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OrkroidAuthActivityTest {

    @Test
    public void signInEndsWithTheErrorSinceOrkutIsGone() throws Exception {
        ActivityController<OrkroidAuthActivity> controller = Robolectric.buildActivity(OrkroidAuthActivity.class).setup();
        OrkroidAuthActivity activity = controller.get();
        // Waits at most about 2 seconds (100 rounds of 20 ms), running the main looper each round
        // so posted results are handled, and stops as soon as the activity is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getSerializableExtra("exception") instanceof com.google.orkut.a.a.q);
    }
}
