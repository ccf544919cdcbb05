/*
 * Receives Amazon Device Messaging callbacks and passes them into the app's push layer. A new
 * registration clears the stored registered-on-server flag through PushRegistrar, and incoming
 * messages go to PushMessager. Unregistration is only logged.
 */
package com.elravo.fzmobile.gcm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase {

    private final Logger logger = Logger.getLogger(ADMMessageHandler.class.getSimpleName());

    public ADMMessageHandler() {
        // The empty class name goes straight to the base constructor. Broadcasts reach this
        // handler through the nested Receiver, which hands ADMMessageHandler.class to
        // ADMMessageReceiver.
        super("");
    }

    public ADMMessageHandler(String className) {
        super(className);
    }

    @Override
    protected void onRegistered(final String registrationId) {
        // Goes through PushRegistrar, which stores the flag only when pushState is ADM or GCM; in
        // STATE_NONE this line has no effect.
        PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
        logger.log(Level.FINE, "Device registered in ADM with id " + registrationId);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        logger.log(Level.FINE, "Device unregistered in ADM");
    }

    @Override
    protected void onRegistrationError(final String error) {
    }

    @Override
    protected void onMessage(final Intent intent) {
        PushMessager.onMessageHandler(getBaseContext(), intent);
    }

    public static class Receiver extends ADMMessageReceiver {
        public Receiver(){
            super(ADMMessageHandler.class);
        }
    }
}
