// Stand-in for the APK Expansion downloader library's client marshaller (served by no registry): never downloads. It starts no service
// and answers NO_DOWNLOAD_REQUIRED, leaving the caller to check the files on the file system; its stub connects to nothing.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

public final class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;

    private DownloaderClientMarshaller() {
    }

    /**
     * Always 0 here; the library checks the files and may start the service.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return NO_DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return NO_DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new IStub() {
            public Messenger getMessenger() {
                return null;
            }

            public void connect(Context context) {
            }

            public void disconnect(Context context) {
            }
        };
    }
}
