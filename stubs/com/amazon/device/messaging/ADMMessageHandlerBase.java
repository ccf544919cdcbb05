// Stand-in for Amazon Device Messaging's message handler service (served by no registry): no ADM intent ever arrives, so none of the callbacks is called by it.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    /**
     * Empty here; the ADM library routes each intent to these callbacks.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
    }
}
