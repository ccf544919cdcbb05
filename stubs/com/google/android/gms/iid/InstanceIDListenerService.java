// Stand-in for Google's InstanceID listener service (play-services-iid is served by no registry): tokens never refresh, so onTokenRefresh is never called by it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
