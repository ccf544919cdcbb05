/*
 * Handles the "addExp" action by parsing "value" as a String or an Integer and, when it is
 * non-zero, queuing the experience grant in a runnable instead of applying it inline.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddExpActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "addExp";
    }

    @Override
    public boolean handle(HashMap<String, Object> action) {
        int exp = 0;

        try {
            Object value = action.get("value");
            // A null value makes the Integer unboxing throw, and any other type fails the cast;
            // both cases end in a false return.
            exp = value instanceof String? Integer.parseInt((String)value) : (Integer)value;
        } catch (Exception e) {
            return false;
        }

        final int fExp = exp;

        if(exp != 0) {
            org.cocos2d.h.c.h().f().a(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getUserProfile().addExperience((long) fExp);
                }
            });
        }

        return true;
    }
}
