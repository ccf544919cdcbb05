/*
 * Checks PushMessager.onMessageHandler with a GCM receive intent. A push whose sender isn't
 * "funzay" posts no notification. A push from "funzay" posts one whose text is the fzmessage extra
 * and whose tap intent starts FzService with ACTION_LAUNCH and the push's _PK extra.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.service.FzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagerTest {

    /**
     * Builds the push as the GCM receive broadcast carries it. Only the sender differs between the
     * two calls.
     */
    private static Intent push(String sender) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("sender", sender);
        intent.putExtra("title", "News");
        intent.putExtra("fzmessage", "A new event");
        intent.putExtra("url", "https://portal.example/news");
        intent.putExtra("_PK", "42");
        return intent;
    }

    @Test
    public void portalPushIsShownAndItsTapStartsTheServiceWithThePush() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The other sender goes first, so the empty check can't be spoiled by the notification the
        // later push posts.
        PushMessager.onMessageHandler(app, push("someone-else"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        PushMessager.onMessageHandler(app, push("funzay"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new event", shadowOf(notification).getContentText().toString());
        // Robolectric's shadow exposes the intent saved in the PendingIntent, so the launch is
        // checked without firing it.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FzService.class.getName(), launch.getComponent().getClassName());
        assertEquals(PushMessager.ACTION_LAUNCH, launch.getAction());
        // _PK passes from the push into the launch intent unchanged.
        assertEquals("42", launch.getStringExtra("_PK"));
    }
}
