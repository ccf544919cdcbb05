// Stand-in for the legacy GCM client library's GCMBroadcastReceiver (served by no registry): GCM broadcasts are ignored; no service is started.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    /**
     * Empty here; the GCM library starts the named service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
