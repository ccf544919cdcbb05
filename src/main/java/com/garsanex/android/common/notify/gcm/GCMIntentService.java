/*
 * Handles push service callbacks: it passes the sender id from AndroidPushNotificationManager to
 * the base class, forwards non-empty registration ids back to that class, and turns each message's
 * title and body extras into a notification. The unregister, deleted-message and error callbacks
 * only log, and recoverable errors are left to the base class to decide.
 */
package com.garsanex.android.common.notify.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

    private static void log(String s)
    {
    }

    public GCMIntentService()
    {
        // Reads the static at construction time, so a value set afterwards has no effect on this
        // instance.
        super(AndroidPushNotificationManager.senderId);

        log("sender id:" + AndroidPushNotificationManager.senderId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        log("Device registered: regId = " + registrationId);

        // Null or empty ids are ignored, so the cached id is not overwritten with an empty value.
        if (registrationId != null && !registrationId.equals("")) {
            AndroidPushNotificationManager.handleRegistrationId(registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        try
        {
            log("Device unregistered");

            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                log("Ignoring unregister callback");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        try
        {
            // A missing title or body extra throws a NullPointerException that is caught below, so
            // that message produces no notification.
            String title = intent.getExtras().getString("title").toString();
            String body = intent.getExtras().getString("body").toString();

            log("Received title:" + title + " body:" + body);

            AndroidPushNotificationManager.showNotification(context, title, body);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        log("Received deleted messages notification");
        String message = "gcm_deleted:" + total;
    }

    @Override
    public void onError(Context context, String errorId) {
        log("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        log("Received recoverable error: " + errorId);
        // Whether to retry is left entirely to the base class.
        return super.onRecoverableError(context, errorId);
    }
}
