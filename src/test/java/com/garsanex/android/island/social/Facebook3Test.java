package com.garsanex.android.island.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.garsanex.android.island.IslandActivity;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Facebook3Test {

    // Posting without a session sends the player to Facebook's login screen; nothing is posted
    // and the game stays signed out.
    @Test
    public void levelPostWithoutSessionEndsAtTheLoginScreenNotSignedIn() {
        // CCDirector.theApp points at the activity whose started intents are inspected below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCDirector.theApp = activity;
        final ArrayList<String> calls = new ArrayList<String>();

        Facebook3.publishLevelUpAction("12", 0, 0, new Facebook3.ResponseCallback() {
            public void onSuccess() { calls.add("success"); }
            public void onFailed() { calls.add("failed"); }
        }, true);
        // Draining the main looper lets the queued login start run.
        ShadowLooper.idleMainLooper();

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        assertFalse(Facebook3.sessionIsValid());
        assertFalse(Facebook3.isPostPermissionGranted());
        // Neither callback fires while login is pending.
        assertTrue(calls.isEmpty());
    }

    // Facebook's login screen answers the activity; the activity hands the answer to the session
    // that waits for it, which ends its login.
    @Test
    public void loginAnswerHandedToTheActivityReachesTheSession() {
        ActivityController<IslandActivity> controller = Robolectric.buildActivity(IslandActivity.class);
        // setup() can throw because no game is built; controller.get() still returns the activity.
        try {
            controller.setup();
        } catch (NullPointerException gameNotBuilt) {
        }
        IslandActivity activity = controller.get();
        // Clearing the active session makes openReadSession create a fresh one.
        Session.setActiveSession(null);
        Facebook3.openReadSession(null);
        Session session = Session.getActiveSession();
        Intent login = shadowOf(activity).getNextStartedActivity();

        try {
            // A cancel with no data must reach the waiting session before the game's own step
            // throws.
            shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        } catch (NullPointerException gameNotBuilt) {
            // the game's own hand-on comes last and has no game here
        }

        // A cancelled login leaves the session in CLOSED_LOGIN_FAILED.
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, session.getState());
    }
}
