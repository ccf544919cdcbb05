/*
 * Restores energy at once: if the profile's last sync time is below its play time, the profile
 * cache is cleared and the callback runs; otherwise an error dialog is shown and the callback is
 * not run.
 */
package com.garsanex.android.island.bonus2;

import android.content.res.Resources;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;

import java.util.HashMap;

public class RestoreEnergyBonus implements Bonus {

    @Override
    public String getKind() {
        return "restoreEnergyBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> map, BonusCallback callback) {
        // The map argument is never read; only the profile decides the outcome.
        UserProfile profile = ServiceLocator.getUserProfile();
        // Equal values count as not restorable and lead to the dialog.
        if (profile.getLastSync() < profile.getPlayTime()) {
            profile.clearCache();
            if (callback != null)
                callback.execute();
        } else {
            Resources res = org.cocos2d.h.c.h().b().getResources();
            MessageDialog.show(res.getString(R.string.error), res.getString(R.string.cant_restore_energy_text), res.getString(R.string.buttonCloseText), null);
        }
    }

    @Override
    public int findIndex(Object name) {
        return 0;
    }

    @Override
    public void load(HashMap<String, Object> data) {

    }

    @Override
    public void add(Object item) {

    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }
}
