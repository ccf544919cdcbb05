/*
 * Receives push broadcasts and holds static helpers for push registration and for showing
 * notifications. registerDevice stores the sender id and activity in static fields and runs
 * registration on the UI thread. registerWithGcm either asks for a new registration or reuses the
 * cached id. New ids arrive through handleRegistrationId and are kept only in memory.
 * showNotification posts a system notification whose id comes from a counter kept in
 * SharedPreferences; tapping it opens the app's launch activity.
 */
package com.garsanex.android.common.notify.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.garsanex.android.island.R;

public class AndroidPushNotificationManager extends GCMBroadcastReceiver {

    /**
     * GCMIntentService reads this in its constructor, so registerDevice has to run before that
     * service is created.
     */
    public static String senderId = "";
    private static Activity activity;
    /**
     * Intentionally empty, so every log call in this class is a no-op.
     */
    private static void log(String s)
    {
    }

    @Override
    public String getGCMIntentServiceClassName(Context context) {
        // Must match GCMIntentService's fully qualified name, since the receiver hands intents to
        // the class named here.
        return "com.garsanex.android.common.notify.gcm.GCMIntentService";
    }

    public static void registerDevice(String senderId, Activity activity) {

        AndroidPushNotificationManager.senderId = senderId;
        AndroidPushNotificationManager.activity = activity;

        log("registerDevice activity:" + activity + " senderID:" + senderId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                registerWithGcm();
            }
        });
    }

    public static void handleRegistrationId(String registrationId) {
        setRegistrationId(registrationId);
    }

    private static void registerWithGcm() {

        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(activity);
        } catch (Exception e) {
            log("ERROR: Device does not have package com.google.android.gsf");
            e.printStackTrace();
            // On a device without the required support, registration stops here and the
            // registration id stays unset.
            return;
        }

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(activity);

        final String regId = GCMRegistrar.getRegistrationId(activity);

        log("RegId:" + regId);

        // An empty id means no registration is stored yet; register runs asynchronously and the
        // new id arrives later through GCMIntentService.onRegistered.
        if (regId.equals("")) {
            GCMRegistrar.register(activity, senderId);
        } else {
            handleRegistrationId(regId);
        }
    }

    public static void showNotification(Context context, String title, String bodyContent) {

        try {
            log("generateNotification context:" + context + " title:" + title + " body" + bodyContent + " context" + context);

            // Ids come from a persistent counter so that successive pushes get distinct ids and do
            // not replace each other.
            int notificationId = nextNotificationId(context);
            int icon = R.drawable.icon;

            // The title becomes the content title; with no product identifier, the default
            // notification sound is used.
            postNotification(context, notificationId, icon, title, bodyContent, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setRegistrationId(String registrationId) {
        AndroidPushNotificationManager.registrationId = registrationId;
    }

    public static String getRegistrationId() {
        // Returns an empty string until a registration id has been delivered in this process.
        return AndroidPushNotificationManager.registrationId != null ? AndroidPushNotificationManager.registrationId : "";
    }

    public static void postNotification(Context context, int notificationId, int iconId, String message, String contentText, String source, String userInfo, String productIdentifier) {
        try {

            // If the package has no launch intent, the putExtra or later calls throw, and the
            // catch below swallows the error, so no notification is shown.
            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (userInfo != null) {
                appIntent.putExtra("userInfo", userInfo);
            }

            PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent, 0);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(message)
                    .setContentText(contentText)
                    .setSmallIcon(iconId)
                    .setContentIntent(pendingAppIntent);

            if (productIdentifier != null && !productIdentifier.equals("")) {
                // The sound URI points at the content provider with authority
                // packageName.assetprovider, using the product identifier as its path.
                Uri sound = Uri.parse("content://" + context.getPackageName() + ".assetprovider/" + productIdentifier);
                notificationBuilder.setSound(sound);
            } else {
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(defaultSound);
            }

            Notification notification = notificationBuilder.build();
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel makes the notification disappear when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int nextNotificationId(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        // The counter starts at 4 when the preference is absent: the first call returns 4 and
        // stores 5, the next returns 5.
        Integer nextNotificationId = prefs.getInt("intentGuid", 4);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("intentGuid", nextNotificationId + 1);
        editor.commit();

        return nextNotificationId;
    }

    private static String registrationId = null;
    static final private String SHARED_PREFS_FILE = "ApplicationPrefsFile";

}
