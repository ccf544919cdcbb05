/*
 * Handles the "unlockFeature" action: when bit 1 of the profile's feature flags is clear and the
 * action carries options, it looks up cached purchase info for the options' inappcode, stores that
 * info's bonus map in the game data under the code and sets the feature flag.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher.ActionHandler;
import com.garsanex.android.island.PurchaseCache;
import com.garsanex.android.island.core.ServiceLocator;

import java.util.HashMap;

public class UnlockFeatureAction implements ActionHandler {

    @Override
    public String getActionName() {
        return "unlockFeature";
    }

    @Override
    public boolean handle(HashMap<String, Object> actionDict) {
        Log.e("activateBank", "actionDict = " + actionDict);

        // only applies while the first feature bit is not set yet
        if((ServiceLocator.getProfile().getFeatureFlags() & 1) == 0){
            HashMap<String, Object> options = (HashMap<String, Object>) actionDict.get("options");

            if(options != null){
                String code = (String) options.get("inappcode");

                HashMap<String, Object> info = PurchaseCache.getInstance().getInfo(code);

                HashMap<String, Object> bonus = (HashMap<String, Object>) info.get("bonus");

                ServiceLocator.getGameController().getAllData().put(code, bonus);

                ServiceLocator.getProfile().setFeatureFlag(true);
            }
        }

        // Returns false in every path, whether or not anything was unlocked.
        return false;
    }
}
