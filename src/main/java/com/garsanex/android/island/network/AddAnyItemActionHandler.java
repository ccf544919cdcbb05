/*
 * Handles "addAnyItem": it checks that the response carries a type, a name and a non-zero count,
 * then hands the whole map to the profile state's applyCommonItem with false as the second
 * argument.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddAnyItemActionHandler implements NetworkActionManager.NetworkActionHandler {
    public static final String TYPE_BUILDING = "building";

    @Override
    public boolean processAction(HashMap<String, Object> response) {
        if (response == null){
            return false;
        }

        String type = null;
        String name = null;
        int count = 0;

        if (response.containsKey("type")) {
            type = (String) response.get("type");
        }

        if (response.containsKey("name")) {
            name = (String) response.get("name");
        }

        if (response.containsKey("count")) {
            count = AndroidHelpers.getIntValue(response.get("count"));
        }

        // Any missing or null field, or a count of 0, returns false without touching the profile;
        // a negative count passes this check.
        if (type == null || name == null || count == 0){
            return false;
        }

        // The full response map is passed on rather than the values read above, so applyCommonItem
        // reads the keys itself.
        ServiceLocator.getProfileState().applyCommonItem(response, false);

        return true;
    }

    @Override
    public String actionCanProcess() {
        return "addAnyItem";
    }
}
