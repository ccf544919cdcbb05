/*
 * Receives package-change broadcasts and forwards the intent's data URI, as a string, to each
 * registered PackageChangeListener that has not been collected.
 */
package com.garsanex.android.island;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PackageInfoReceiver extends BroadcastReceiver {
    /**
     * Held through weak references, so this receiver keeps no listener alive. Cleared references
     * stay in the list and are skipped in onReceive.
     */
    ArrayList<WeakReference<PackageChangeListener>> listeners =
            new ArrayList<WeakReference<PackageChangeListener>>();

    @Override public void onReceive(Context context, Intent intent) {
        Uri packageData = intent.getData();
        // The whole URI string is passed on, scheme included, not just the bare package name.
        String packageName = packageData.toString();
        Log.v("PackageInfoReceiver", "changed package " + packageName);
        for (WeakReference<PackageChangeListener> listener : listeners) {
            PackageChangeListener changelistener = listener.get();
            if (null != changelistener) {
                changelistener.onPackageChanged(packageName);
            }
        }

    }

    public static interface PackageChangeListener {
        public void onPackageChanged(String packageName);
    }

}
