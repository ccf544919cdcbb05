// Stand-in for the APK Expansion downloader library's service marshaller (served by no registry): the proxy sends nothing, as no download service runs.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public final class DownloaderServiceMarshaller {
    private DownloaderServiceMarshaller() {
    }

    public static IDownloaderService CreateProxy(Messenger messenger) {
        // Drops every call; the library's proxy messages the service.
        return new IDownloaderService() {
            public void requestPauseDownload() {
            }

            public void requestContinueDownload() {
            }

            public void setDownloadFlags(int flags) {
            }

            public void onClientUpdated(Messenger clientMessenger) {
            }
        };
    }
}
