/*
 * Handles "resetFlags" by reading the integer under "flags" with AndroidHelpers.getIntValue and
 * passing it to the profile state's resetFlags; it returns false in every case.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ResetFlagsActionHandler  implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        int flags = AndroidHelpers.getIntValue(action.get("flags"));
        ServiceLocator.getProfileState().resetFlags(flags);
        return false;
    }

    public String actionCanProcess() {
        return "resetFlags";
    }
}
