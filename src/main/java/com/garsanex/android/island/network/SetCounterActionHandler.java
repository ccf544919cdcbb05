/*
 * Applies a "setCounter" action to an achievement counter, either replacing its value or adding to
 * it.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.AchievementsLogic;

import java.util.HashMap;

public class SetCounterActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        // A missing counter or value returns false before any cast runs.
        if(!action.containsKey("counter")) {
            return false;
        }

        if(!action.containsKey("value")) {
            return false;
        }

        // The type defaults to "set". Any type other than "set" or "add" changes nothing but still
        // returns true.
        String type = "set";
        if(action.containsKey("type")) {
            type = (String)action.get("type");
        }

        String counter = (String)action.get("counter");
        long value = AndroidHelpers.getLongValue(action.get("value"));

        if(type.equals("set")) {
            AchievementsLogic.sharedLogic().setValue(value, counter);
        }
        else if(type.equals("add")) {
            AchievementsLogic.sharedLogic().addValue(value, counter);
        }

        return true;
    }

    @Override
    public String actionCanProcess() {
        return "setCounter";
    }
}
