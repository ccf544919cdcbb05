/*
 * Handles "setSecondIslandValidFlag" by converting the "flag" entry to a boolean with the shared
 * helper and storing it in the profile state. It returns false on every call.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SetSecondIslandValidFlagActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        boolean flag = AndroidHelpers.getBooleanValue(action.get("flag"));
        ServiceLocator.getProfileState().setSecondIslandValidFlag(flag);

        return false;
    }

    @Override
    public String actionCanProcess() {
        return "setSecondIslandValidFlag";
    }
}
