/*
 * Handles "addStaff" by reading an integer "value" and passing a change to the map state's
 * applyTotalStaff, raising the change to 10 minus the current total when the result would fall
 * below 10.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddStaffactionHandler implements NetworkActionManager.NetworkActionHandler {

    public AddStaffactionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {
        int count = AndroidHelpers.getIntValue(response.get("value"));

        if (count != 0){
            // For example, a total of 4 and a value of 3 give 7, which is under 10, so
            // applyTotalStaff(6) is called; a total of 12 and a value of -5 give 7, but the total
            // is not under 10, so nothing is applied and true is still returned.
            if (ServiceLocator.getMapState().getTotalStaff() + count < 10){
                if (ServiceLocator.getMapState().getTotalStaff() < 10){
                    // A negative current total also skips the change while returning true.
                    if (ServiceLocator.getMapState().getTotalStaff() >= 0){
                        ServiceLocator.getMapState().applyTotalStaff(10 - ServiceLocator.getMapState().getTotalStaff());
                    }
                }
            } else {
                ServiceLocator.getMapState().applyTotalStaff(count);
            }
        } else {
            // Zero is logged as an error and returns false.
            Log.e("AddStaffActionHandler", "You try to add 0 staff. Staff not add.");
            return false;
        }

        return true;
    }

    @Override
    public String actionCanProcess() {
        return "addStaff";
    }
}
