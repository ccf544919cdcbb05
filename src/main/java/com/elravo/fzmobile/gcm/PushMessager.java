/*
 * Filters incoming push intents and turns each accepted one into a status-bar notification.
 * Tapping it sends ACTION_LAUNCH, with all the push extras, to FzService.
 */
package com.elravo.fzmobile.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elravo.fzmobile.service.FzService;

/**
 * Shows a portal push (sender "funzay") in the status bar; tapping it starts FzService with the push's extras,
 * which opens the game, the named app or the url and confirms the push.
 */
final class PushMessager {

    static final String ACTION_LAUNCH = "com.elravo.fzmobile.c2dm.intent.LAUNCH";

    static void onMessageHandler(Context context, Intent intent) {
        // Pushes from any other sender are ignored.
        if (!"funzay".equals(intent.getStringExtra("sender"))) {
            return;
        }
        // fzmessage takes precedence over alert; an empty text drops the push.
        String text = intent.hasExtra("fzmessage") ? intent.getStringExtra("fzmessage") : intent.getStringExtra("alert");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Without a title, the app's label is used.
        String title = intent.hasExtra("title") ? intent.getStringExtra("title")
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The same text and title give the same id, so a repeated push replaces its notification
        // and pending intent instead of adding another; different pushes can also share an id
        // through a hash collision.
        int id = (text + title).hashCode();

        Intent launch = new Intent(context, FzService.class);
        launch.setAction(ACTION_LAUNCH);
        launch.putExtras(intent);
        // UPDATE_CURRENT makes a reused id carry the newest extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
