// Stand-in for Amazon Device Messaging's broadcast receiver (served by no registry): ADM broadcasts are ignored; no handler is started.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    /**
     * Ignored here; the ADM library starts this service for each broadcast.
     */
    public ADMMessageReceiver(Class<?> handlerClass) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
