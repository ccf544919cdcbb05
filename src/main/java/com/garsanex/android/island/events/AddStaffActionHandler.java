/*
 * Handles the "addStaff" action by applying an integer "value" to the counter's staff with a floor
 * of ten. A change that would leave fewer than ten instead tops staff up to exactly ten.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddStaffActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "addStaff";
    }

    @Override
    public boolean handle(HashMap<String, Object> action) {
        boolean result = false;
        int value = CommonUtils.toInt(action.get("value"));

        if (value != 0) {
            int currentStaff = ServiceLocator.getCounter().getStaff();

            // Example: staff 4 and value 2 sum to 6, so 10 - 4 = 6 is added. A negative current
            // count, or one already at ten or more, is left unchanged when the sum falls below
            // ten.
            if (currentStaff + value < 10) {
                if (currentStaff < 10 && currentStaff >= 0) {
                    ServiceLocator.getCounter().addStaff(10 - currentStaff);
                }
            } else {
                ServiceLocator.getCounter().addStaff(value);
            }

            result = true;
        } else {
            Log.e("AddStaffActionHandler", "You try to add 0 staff. Staff not add.");
        }

        return result;
    }
}
