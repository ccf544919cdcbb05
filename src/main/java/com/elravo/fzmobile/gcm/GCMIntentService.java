/*
 * Handles Google Cloud Messaging callbacks the same way the ADM handler does. A new registration
 * resets the registered-on-server flag, incoming messages go to PushMessager, and errors are
 * logged. The single sender id is read from the stored "gcm_sender_id" property.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.helpers.IoHelper;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {

    private final Logger logger = Logger.getLogger(GCMIntentService.class.getSimpleName());

    public GCMIntentService() {
        super("");
    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        // PushRegistrar stores the flag only when pushState is GCM or ADM, so with no backend
        // selected the reset does nothing.
        PushRegistrar.setRegisteredOnServer(context, false);
        logger.log(Level.FINE, "Device registered in GCM with id " + registrationId);
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        logger.log(Level.FINE, "Device unregistered in GCM");
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        PushMessager.onMessageHandler(context, intent);
    }

    @Override
    protected void onDeletedMessages(final Context context, final int total) {
    }

    @Override
    public void onError(final Context context, final String errorId) {
        logger.log(Level.INFO, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(final Context context, final String errorId) {
        logger.log(Level.INFO, "Received recoverable error: " + errorId);
        // Logs first, then returns the base class's answer unchanged, so the library still decides
        // whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Returns a one-element array; if the property was never set, that element is the default
        // passed to getProperty.
        return new String[]{IoHelper.getProperty(context, "gcm_sender_id", "")};
    }

}
