/*
 * Relays push-notification events from the push manager to a Unity game object by reflection.
 * connect uses the launch intent, or an intent built from saved extras when the launch intent
 * lacks a "_k" extra. It initialises the push manager with that intent and creates the singleton,
 * whose constructor registers the listener. Registration ids, errors and received notifications
 * wait in fields until setListenerName supplies a target, then each is sent through
 * UnitySendMessage and cleared. saveExtras and loadExtras keep one extras bundle in push storage,
 * and loading consumes it.
 */
package com.eltenix.push.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.logic.PushStorage;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushProxy {
    public static final String SAVED_EXTRAS = "DTD_SAVED_EXTRAS";
    /**
     * Created on the first connect and returned by every later call.
     */
    private static PushProxy instance;

    private String registrationId;
    private String registrationError;
    /**
     * Only the latest value of each kind is buffered; a second event before a listener name is set
     * overwrites the first.
     */
    private String receivedNotificationJson;
    private String listenerName;
    private PushListener pushListener;

    private PushProxy() {
        pushListener = new PushListener() {
            @Override
            public void onRegisteredForPushNotifications(String s) {
                registrationId = s;
                flushRegistrationId();
            }

            @Override
            public void onFailedToRegisteredForPushNotifications(String s) {
                registrationError = s;
                flushRegistrationError();
            }

            @Override
            public void onPushNotificationsReceived(HashMap<String, Object> hashMap) {
                try {
                    // The map becomes JSON text so it can go to Unity as a single string argument.
                    receivedNotificationJson = new JSONObject(hashMap).toString();
                    flushReceivedNotification();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        com.eltenix.push.PushManager.getInstance().setPushListener(pushListener);
    }

    public static PushProxy connect(Intent launchIntent) {
        CoreLog.d("ElteNix", "Intent: " + launchIntent);
        try {
            Intent intent;

            Bundle bundle = launchIntent.getExtras();

            // Saved extras replace the launch intent only when "_k" is missing; loading clears
            // them, so they are used at most once.
            if((bundle == null || bundle.get("_k") == null)){
                Bundle savedBundle = loadExtras(SDKClient.getInstance().getContext());
                if (savedBundle != null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtras(savedBundle);
                }
                else {
                    intent = launchIntent;
                }
            }
            else {
                intent = launchIntent;
            }

            // A failure here is printed, and the singleton is still created and returned below.
            ElteNixPushManager.init(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The listener is registered only in the constructor, so only the first connect registers
        // it.
        if (instance == null)
            instance = new PushProxy();

        return instance;
    }

    /**
     * Returns true only when the Unity player class can be loaded.
     */
    public static boolean isUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
        // Sends whatever was buffered before a target existed; events that arrive later are sent
        // straight away by the listener.
        flushRegistrationId();
        flushRegistrationError();
        flushReceivedNotification();
    }

    private void flushReceivedNotification() {
        if (receivedNotificationJson != null && listenerName != null) {
            sendToUnity("onPushNotificationsReceived", receivedNotificationJson);
            receivedNotificationJson = null;
        }
    }

    private void flushRegistrationError() {
        if (registrationError != null && listenerName != null) {
            sendToUnity("onFailedToRegisteredForPushNotifications", registrationError);
            registrationError = null;
        }
    }

    private void flushRegistrationId() {
        // An empty id is never sent and stays in the field, while null or non-empty ids follow the
        // usual path.
        if (registrationId != null && registrationId.length() > 0 && listenerName != null) {
            sendToUnity("onRegisteredForPushNotifications", registrationId);
            registrationId = null;
        }
    }

    private void sendToUnity(String callbackName, String param) {
        if (listenerName != null) {
            try {
                // Resolved by reflection, so no compile-time Unity dependency is needed; if the
                // lookup fails, the exception is printed and the caller still clears its buffered
                // value.
                Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = unityClass.getMethod("UnitySendMessage", String.class, String.class, String.class);

                // The target is a static method, so the receiver is null; its arguments are game
                // object name, method name and message.
                method.invoke(null, listenerName, callbackName, param);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void saveExtras(Context context, Intent intent) {
        final Bundle dtdExtras = intent.getExtras();
        if(dtdExtras != null){
            // The existing storage is loaded, its bundle replaced and the whole storage written
            // back, so only the latest bundle is kept.
            PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
            storage.setSavedBundle(dtdExtras);
            IOUtils.saveStorage(context, storage, PushStorage.NAME);
            CoreLog.d("ElteNix", "Saved string: " + dtdExtras.toString());
        }
    }

    public static Bundle loadExtras(Context context){
        if (context == null) {
            return null;
        }

        PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
        Bundle saved = storage.getSavedBundle();
        // The bundle read above is still returned after the storage is cleared and saved.
        storage.clearSavedBundle();
        IOUtils.saveStorage(context, storage, PushStorage.NAME);

        CoreLog.d("ElteNix", "Loaded bundle: " + (saved == null ? "null" : saved.toString()));
        return saved;
    }

}
