// Stand-in for the APK Expansion downloader library's client stub (served by no registry): it has no messenger and connects to nothing.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
