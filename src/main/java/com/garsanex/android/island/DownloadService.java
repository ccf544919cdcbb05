package com.garsanex.android.island;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the expansion files for DownloadActivity; AlarmReceiver restarts it.
 */
public class DownloadService extends DownloaderService {
    // No licence key or salt ships with this build, so the download is never licensed.
    @Override
    public String getPublicKey() {
        return null;
    }

    @Override
    public byte[] getSALT() {
        return new byte[0];
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The downloader library uses this receiver for its restart alarm.
        return AlarmReceiver.class.getName();
    }
}
