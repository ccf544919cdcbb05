/*
 * Holds the GCM registration token in a static field that both ways of getting it share. The game
 * calls registerDevice with a sender ID, and the system calls onTokenRefresh when the token
 * changes. Each asks InstanceID for a token and stores it. If the request throws, the previous
 * value stays. getToken returns an empty string until a token has been stored.
 */
package com.garsanex.android.common.notify.gcm;

import android.app.Activity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.cocos2d.nodes.CCDirector;

public class IslandInstanceIDListenerService extends InstanceIDListenerService {

    private static String mToken;

    public static void registerDevice(String senderID, Activity activity) {
        debug("registerDevice senderID:"+senderID);

        InstanceID instanceID = InstanceID.getInstance(activity.getBaseContext());
        try {
            // getToken waits for the token to come back, so the calling thread is held during the
            // request.
            mToken = instanceID.getToken(senderID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            debug("setToken token:" + mToken);
        } catch (Exception e) {
            // The failure is only printed, and mToken keeps its earlier value, which may still be
            // null.
            e.printStackTrace();
        }

    }

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token
        debug("onTokenRefresh");

        // Uses the service's own context, so no game activity is needed.
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            mToken = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getToken() {
        // Callers get "" rather than null, for example before registration succeeds.
        return mToken == null ? "" : mToken;
    }

    private static void debug(String message) {
    }
}
