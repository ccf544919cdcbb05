/*
 * Binds a real NotificationService through NotificationHelper under Robolectric. Scheduling a
 * local notification through the helper reaches the service, and each onTick posts to the system
 * NotificationManager those notifications that are due; the shadow of that manager counts them.
 * The tests wait in real time with Thread.sleep because due times are measured against the clock.
 * They then call onTick themselves.
 */
package com.garsanex.android.common.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private NotificationService service;
    private NotificationHelper helper;
    private NotificationManager manager;

    // The game's helper binds the notification service, as the activity does.
    @Before
    public void bindService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service is created here so its onBind binder can be handed to Robolectric for the
        // helper's bindService.
        service = Robolectric.setupService(NotificationService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, NotificationService.class), service.onBind(null));
        helper = new NotificationHelper(activity);
        helper.bind();
        // Lets the service connection reach the helper before any test schedules through it.
        ShadowLooper.idleMainLooper();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void scheduledNotificationIsShownOnceDue() throws InterruptedException {
        helper.scheduleLocalNotification("ticker", NotificationHelper.notificationIcon(), "Island", "The harvest is ready", 1000);
        ShadowLooper.idleMainLooper();
        // Nothing is posted before the 1000 ms delay has passed.
        assertEquals(0, shadowOf(manager).size());

        // Sleeping 1500 ms puts the notification past its 1000 ms delay, so the next tick posts
        // it.
        Thread.sleep(1500);
        service.onTick();
        assertEquals(1, shadowOf(manager).size());
        assertEquals("The harvest is ready", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }

    // An event's notification carries the event's end as its remove date; when that passed
    // before the notification was due, it is dropped unseen.
    @Test
    public void notificationWhoseEventEndedBeforeItWasDueIsDropped() throws InterruptedException {
        // The extra 500 is the remove date, earlier than the 1000 due time, so at the tick the
        // notification is already expired.
        helper.scheduleLocalNotification("ticker", NotificationHelper.notificationIcon(), "Island", "The fair is open", 1000, 500);
        ShadowLooper.idleMainLooper();

        Thread.sleep(1500);
        service.onTick();
        assertEquals(0, shadowOf(manager).size());
    }
}
