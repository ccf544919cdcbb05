/*
 * Forwards a tapped push's extras to the app's launch intent and starts it. Along the way it saves
 * the intent for PushProxy when isUnity() holds, and persists the bundle in PushStorage when
 * AppInfoHelper.shouldSavePushBundle() is true.
 */
package com.eltenix.push.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.unityplugin.PushProxy;

public class PushImplementation {

    public static void onHandle(Activity pActivity) {
        final Bundle extras = pActivity.getIntent().getExtras();
        // Without extras, nothing is launched.
        if (extras == null) {
            return;
        }
        final Intent oIntent = pActivity.getPackageManager().getLaunchIntentForPackage(pActivity.getPackageName());

        oIntent.putExtras(extras);
        // CLEAR_TOP with SINGLE_TOP reuses a launch activity already on top, delivering the extras
        // through its onNewIntent; NO_HISTORY drops that activity from history once the user
        // leaves it.
        oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);

        if (PushProxy.isUnity()) {
            PushProxy.saveExtras(pActivity.getBaseContext(), oIntent);
        }

        if (AppInfoHelper.shouldSavePushBundle()) {
            Bundle savedBundle = oIntent.getExtras();
            if (savedBundle != null) {

                Context context = pActivity.getBaseContext();

                // The stored PushStorage is loaded, given the bundle and written back under
                // PushStorage.NAME.
                PushStorage pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
                pushStorage.setSavedBundle(savedBundle);

                IOUtils.saveStorage(context, pushStorage, PushStorage.NAME);
                CoreLog.d("ElteNix", "Saved string: " + savedBundle.toString());
            }
        }
        pActivity.startActivity(oIntent);

    }

}
