/*
 * Handles the "addEnergy" action by reading an integer "value" and applying it to the counter's
 * energy. A negative value that would push energy below zero is replaced by adding zero, and a
 * zero value is logged and reported as unhandled.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddEnergyActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "addEnergy";
    }

    @Override
    public boolean handle(HashMap<String, Object> action) {
        boolean result = false;
        int eValue = CommonUtils.toInt(action.get("value"));

        if (eValue != 0) {
            int currentEnergy = ServiceLocator.getCounter().getEnergy();

            // Example: with energy 3 and value -5 the sum is -2, so zero is added instead of the
            // value.
            if (currentEnergy + eValue < 0) {
                ServiceLocator.getCounter().addEnergy(0);
            } else {
                ServiceLocator.getCounter().addEnergy(eValue);
            }

            result = true;
        } else {
            Log.e("AddEnergyActionHandler", "You try to add 0 energy. Energy not add.");
        }

        return result;
    }
}
