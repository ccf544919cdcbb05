/*
 * Turns each incoming GCM push into a system notification. onMessageReceived reads the "body" and
 * "title" extras and passes them to sendNotification. That method builds an auto-cancelling
 * notification with the default notification sound, which opens IslandActivity when tapped. Each
 * notification takes a new ID from a counter kept in shared preferences, so a later push does not
 * replace one still showing. debug has an empty body, so its logging calls do nothing.
 */
package com.garsanex.android.common.notify.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.island.IslandActivity;

public class IslandGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Either value is null when the push lacks that key, and it is passed on unchanged.
        String message = data.getString("body");
        String title = data.getString("title");

        debug("From: " + from);
        debug("Message: " + message);

        debug("Received title:"+title+" body:"+message);

        sendNotification(message, title);
    }

    private void sendNotification(String message, String title) {
        Intent intent = new Intent(this, IslandActivity.class);
        // CLEAR_TOP closes any activities above a running IslandActivity in its task instead of
        // stacking them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(NotificationHelper.notificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID comes from the persisted counter, so notifications never share an ID within one
        // preferences file.
        notificationManager.notify(getIntentGid()/* ID of notification */, notificationBuilder.build());
    }

    private int getIntentGid() {
        SharedPreferences prefs;
        prefs = getSharedPreferences("ApplicationPrefsFile",
                Activity.MODE_PRIVATE);
        // Defaults to 4 when never stored. The first push gets ID 4 and stores 5, and the next
        // gets 5. There is no upper bound.
        int val = prefs.getInt("intentGuid", 4);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("intentGuid",val+1);
        // Committed synchronously before the ID is returned, so the next message reads the
        // incremented value.
        editor.commit();

        return val;
    }

    private static void debug(String message) {
    }
}
