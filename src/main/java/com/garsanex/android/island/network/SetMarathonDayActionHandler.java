/*
 * Handles "setMarathonDay" by converting the "day" entry to an int with the shared helper and
 * passing it to the game service. It returns true on every call.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SetMarathonDayActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        int day = AndroidHelpers.getIntValue(action.get("day"));
        ServiceLocator.getGameService().setMarathonDay(day);

        return true;
    }

    @Override
    public String actionCanProcess() {
        return "setMarathonDay";
    }
}
