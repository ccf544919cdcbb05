/*
 * Handles "addItem" by reading bonusValue as an integer and bonusType as a resource name, and
 * adding that count of the resource through the resource manager.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddItemActionHandler implements NetworkActionManager.NetworkActionHandler {

    public AddItemActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {

        String resourceName;
        int resourceCount;

        // An exception from the integer conversion or from the String cast returns false.
        try{
            resourceCount = AndroidHelpers.getIntValue(response.get("bonusValue"));
            resourceName = (String) response.get("bonusType");
        } catch (Exception e){
            return false;
        }

        // A null name or a count of 0 skips the add but still returns true, unlike the energy and
        // staff handlers, which return false for zero.
        if (resourceName != null && resourceCount != 0) {
            ServiceLocator.getProfileState().getResourceManager().addResource(resourceName, resourceCount);
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "addItem";
    }
}
