/*
 * Gets a push token on the service's worker thread and hands it to the rest of the SDK. The sender
 * id comes from the string resource "gcm_defaultSenderId" or, failing that, the manifest metadata
 * "PUSH_SENDER_ID". With it the token is requested, passed to any registered PushListener, saved
 * and sent as a PushTokenMetric. The outcome is stored under "sentTokenToServer", and a
 * "registrationComplete" local broadcast follows in every case.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushListener;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.metrics.PushTokenMetric;
import com.eltenix.push.utils.PushTokenUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class DTDRegistrationIntentService extends IntentService {

    public DTDRegistrationIntentService() {
        super("DTDRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String packageName = getPackageName();
            Resources resources = getPackageManager().getResourcesForApplication(packageName);

            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = null;

            // getIdentifier returns 0 when no such resource exists, which sends the lookup on to
            // the manifest metadata.
            int resourceID = resources.getIdentifier("gcm_defaultSenderId", "string", packageName);
            if (resourceID != 0) {
                senderId = getString(resourceID);
            } else {
                try {
                    PackageManager packageManager = getPackageManager();
                    if (packageManager != null) {
                        ApplicationInfo app = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = app.metaData;

                        if (bundle != null && bundle.containsKey("PUSH_SENDER_ID")) {
                            senderId = bundle.getString("PUSH_SENDER_ID");
                        }
                    }
                } catch (Exception e) {
                    // A failed metadata lookup leaves senderId null.
                    e.printStackTrace();
                }
            }
            CoreLog.d("ElteNix", "SenderID: " + senderId);


            if (senderId != null) {
                // getToken blocks on the network; IntentService allows this because onHandleIntent
                // runs off the main thread.
                String token = instanceID.getToken(senderId,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                PushListener pushListener = PushManager.getInstance().getPushListener();
                if (pushListener != null) {
                    pushListener.onRegisteredForPushNotifications(token);
                }
                PushTokenUtils.saveToken(this, token);
                AppInfoHelper.sendMetric(this, new PushTokenMetric(token));
                // On first launch, buffered events are flushed only after the token has been saved
                // and its metric sent.
                if (SDKClient.getInstance().isFirstLaunch()) {
                    SDKClient.getInstance().sendBufferedEvents();
                }
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } else {
                // With no sender id, the "sentTokenToServer" flag keeps its previous value.
                CoreLog.e("ElteNix","SenderId null");
            }
        } catch (Exception e) {
            CoreLog.e("DTDRegistrationIntentService", "Failed to complete token refresh", e);
            // A failure in any step above, including getToken, records the token as not sent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Sent after success, after failure and when the sender id is missing.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
