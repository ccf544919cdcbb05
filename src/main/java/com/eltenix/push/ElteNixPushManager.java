package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.logic.DTDRegistrationIntentService;

import java.util.HashMap;

/**
 * Push entry point: reports the push the app was opened from (extras with "_k") to the listener and
 * asks for a push token.
 */
public final class ElteNixPushManager {

    public static void init(Intent launchIntent) {
        Bundle extras = launchIntent == null ? null : launchIntent.getExtras();
        PushListener listener = PushManager.getInstance().getPushListener();
        // Nothing is reported unless the extras carry "_k" and a listener is set; the token
        // request below runs either way.
        if (extras != null && extras.get("_k") != null && listener != null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            for (String key : extras.keySet()) {
                // Every extra is copied, not only "_k", so the listener sees the whole payload.
                data.put(key, extras.get(key));
            }
            listener.onPushNotificationsReceived(data);
        }

        Context context = SDKClient.getInstance().getContext();
        // With no SDK context yet, no token is requested.
        if (context != null) {
            context.startService(new Intent(context, DTDRegistrationIntentService.class));
        }
    }
}
