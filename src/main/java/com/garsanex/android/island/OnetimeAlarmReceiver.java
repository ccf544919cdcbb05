/*
 * On each broadcast it receives, looks up the launch intent for this app's own package and starts
 * that activity from the receiver's context, logging the attempt first.
 */
package com.garsanex.android.island;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnetimeAlarmReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "Try to launch app");
            Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage( context.getPackageName() );
            context.startActivity(i);
	    }
}
