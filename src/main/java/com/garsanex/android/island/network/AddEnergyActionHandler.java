/*
 * Handles "addEnergy" by reading an integer "value" and passing it to the map state's
 * applyTotalEnergy, returning false when the value is zero.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddEnergyActionHandler implements NetworkActionManager.NetworkActionHandler {
    public AddEnergyActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {
        int energy = AndroidHelpers.getIntValue(response.get("value"));

        if (energy != 0) {
            // When the change would take the total below zero, 0 is passed instead of the value;
            // for example, a total of 5 and a value of -8 give -3, so applyTotalEnergy(0) is
            // called rather than applyTotalEnergy(-8).
            if (ServiceLocator.getMapState().getTotalEnergy() + energy < 0){
                ServiceLocator.getMapState().applyTotalEnergy(0);
            } else {
                ServiceLocator.getMapState().applyTotalEnergy(energy);
            }
        } else {
            // Zero is logged as an error and reported as unprocessed.
            Log.e("AddEnergyActionHandler", "You try to add 0 energy. Energy not add.");
            return false;
        }

        return true;
    }


    @Override
    public String actionCanProcess() {
        return "addEnergy";
    }
}
