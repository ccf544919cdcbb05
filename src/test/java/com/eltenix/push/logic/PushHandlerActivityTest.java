/*
 * Checks that PushHandlerActivity, started with push extras, launches IslandActivity carrying
 * those extras and then finishes.
 */
package com.eltenix.push.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerActivityTest {

    @Test
    public void tappedPushOpensTheGameWithThePushExtras() {
        Intent push = new Intent();
        push.putExtra("_k", "7");
        push.putExtra("alert", "Come back");
        // setup() drives the activity through its startup lifecycle, so the launch must already
        // have been made when it returns.
        PushHandlerActivity activity = Robolectric.buildActivity(PushHandlerActivity.class, push).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garsanex.android.island.IslandActivity", started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("_k"));
        // The handler doesn't stay open once it has forwarded the push.
        assertTrue(activity.isFinishing());
    }
}
