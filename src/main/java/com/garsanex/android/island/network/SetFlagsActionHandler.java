/*
 * Handles "setFlags" by converting the "flags" entry to an int with the shared helper and storing
 * it in the profile state. It returns false on every call.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SetFlagsActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        int flags = AndroidHelpers.getIntValue(action.get("flags"));
        ServiceLocator.getProfileState().setFlags(flags);

        return false;
    }

    @Override
    public String actionCanProcess() {
        return "setFlags";
    }
}
