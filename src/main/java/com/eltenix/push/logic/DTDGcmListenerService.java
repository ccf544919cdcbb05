/*
 * Turns an incoming push message into a system notification and records that it arrived. Only
 * messages carrying "_k" are handled: its integer value is sent as a PushOpenMetric and reused as
 * the notification id. A tap intent is then built, and the app icon and default sound are applied.
 * The "title" and "alert" extras become the text, and an optional "color" sets the LED before the
 * notification is posted.
 */
package com.eltenix.push.logic;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.metrics.PushOpenMetric;
import androidx.core.app.NotificationCompat;
import com.eltenix.push.unityplugin.PushProxy;
import com.google.android.gms.gcm.GcmListenerService;

public class DTDGcmListenerService extends GcmListenerService {


    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages without "_k" are ignored; a non-numeric "_k" makes Integer.parseInt throw
        // NumberFormatException out of this method.
        if (data.containsKey("_k")) {
            // The metric is sent before any of the early returns below, so it is recorded even
            // when no notification is posted.
            AppInfoHelper.sendMetric(this, new PushOpenMetric(Integer.parseInt(data.getString("_k"))));
            int id = Integer.parseInt(data.getString("_k"));

            CoreLog.d("ElteNix", "Bundle: " + data.toString());

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PackageManager packageManager = getPackageManager();

            if (packageManager == null) {
                return;
            }
            Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (launchIntent == null) {
                return;
            }

            // Keeps the low 28 bits of the clock, so the request code is a non-negative int that
            // changes from message to message and gives each its own PendingIntent.
            int requestID = (int) (System.currentTimeMillis() & 0xfffffff);
            PendingIntent contentIntent = null;

            // In this branch a tap opens PushHandlerActivity with the message extras, and
            // FLAG_CANCEL_CURRENT replaces any matching pending intent.
            if (PushProxy.isUnity()) {
                Intent intent = new Intent(this, PushHandlerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(data);
                contentIntent =
                        PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_CANCEL_CURRENT);


            } else {
                // Otherwise the app's launch intent is used, or PushHandlerActivity when the
                // bundle must be saved, so that PushImplementation.onHandle can store it.
                if (AppInfoHelper.shouldSavePushBundle()) {
                    launchIntent = new Intent(this, PushHandlerActivity.class);
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.putExtras(data);
                contentIntent =
                        PendingIntent.getActivity(this, requestID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Stays 0 if the application info lookup fails.
            int smallIcon = 0;
            String applicationName = getPackageName();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(applicationName, 0);

                smallIcon = applicationInfo.icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), smallIcon);
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(largeIcon)
                    .setAutoCancel(true)
                    .setSound(defaultSound)
                    .setContentTitle(data.getString("title"))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(data.getString("alert")))
                    .setContentText(data.getString("alert"));

            String colorStr = data.getString("color");
            // LED timings default to 1000 ms on and 1000 ms off. The color is hex RGB, and the OR
            // with 0xFF000000 makes it opaque: "00FF00" gives 0xFF00FF00. Any parse error leaves
            // the lights unset.
            if (colorStr != null) {
                try {
                    String onMs = data.getString("_onMs");
                    String offMs = data.getString("_offMs");
                    int ledOnMS = onMs == null ? 1000 : Integer.parseInt(onMs);
                    int ledOffMS = offMs == null ? 1000 : Integer.parseInt(offMs);
                    int color = Integer.parseInt(colorStr, 16);
                    notificationBuilder.setLights(color | 0xFF000000, ledOnMS, ledOffMS);
                } catch (Exception ignored) {
                }
            }

            notificationBuilder.setContentIntent(contentIntent);

            // Posting again with the same "_k" id replaces the earlier notification that has that
            // id.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }
}
