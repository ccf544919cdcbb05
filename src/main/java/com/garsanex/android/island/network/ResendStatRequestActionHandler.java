/*
 * Handles "resendStatRequest" by asking the network service to send a stat request again,
 * optionally limited to the metric names listed under "metrics". A null action is refused with
 * false, and a sent request reports true.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ResendStatRequestActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        if (action == null) {
            return false;
        }
        ArrayList<String> metricsToSend = new ArrayList<String>();
        if (action.containsKey("metrics")) {
            try {
                // If the stored value is not an ArrayList, the cast throws; the error is logged
                // and the action returns false. Without the key, the empty list created above is
                // sent.
                metricsToSend = (ArrayList<String>) action.get("metrics");
            } catch (Exception e) {
                Log.e("ERROR", "ResendStatRequestActionHandler: can't get metrics");
                e.printStackTrace();
                return false;
            }
        }
        ServiceLocator.getNetworkService().sendStatRequest("s", true, metricsToSend);
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "resendStatRequest";
    }
}
