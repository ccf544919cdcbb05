// Stand-in for the APK Expansion downloader library's DownloaderService (served by no registry): a service that downloads
// nothing and binds to nothing; a subclass names its licence key, salt and alarm receiver.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
