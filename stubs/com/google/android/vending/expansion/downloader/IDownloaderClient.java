// Stand-in for the APK Expansion downloader library's client interface (served by no registry): the callbacks a client implements; the stand-in never calls them.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
