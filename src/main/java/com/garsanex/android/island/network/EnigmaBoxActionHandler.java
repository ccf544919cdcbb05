/*
 * Handles the network action "unlockFeature". When the lowest bit of the profile flags is clear,
 * it looks up the purchase named by options.inappcode. It files that purchase's "bonus" map under
 * the code in the game service's event piastre purchase table, then turns the enigma box on.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class EnigmaBoxActionHandler implements NetworkActionManager.NetworkActionHandler {

    /**
     * Type string returned by actionCanProcess, which identifies which network action this handler
     * takes.
     */
    private static final String sType = "unlockFeature";

    @Override
    public String actionCanProcess() {
        return sType;
    }

    @Override
    public boolean processAction(HashMap<String, Object> actionDict) {
        Log.e("activateBank", "actionDict = " + actionDict);

        // Runs only when bit 0 of the profile flags is clear. For example, flags 6 (binary 110)
        // proceeds and flags 5 (binary 101) skips.
        if((ServiceLocator.getProfileState().getFlags() & 1) == 0)
        {
            HashMap<String, Object> options = (HashMap<String, Object>) actionDict.get("options");
            if(options != null) {
                String id = (String) options.get("inappcode");
                PurchaseData pd = PurchaseData.sharedData();
                HashMap<String, Object> purchases = pd.info(id);
                HashMap<String, Object> bonus = (HashMap<String, Object>) purchases.get("bonus");
                ServiceLocator.getGameService().getEventPiastrePurchase().put(id, bonus);

                ServiceLocator.getProfileState().setEnigmaBoxEnabled(true);
            }
        }

        // Returns false on every path, including after the box was enabled.
        return false;
    }
}
