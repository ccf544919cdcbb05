/*
 * Handles resetFlags by reading the flags value as an int and passing it to the user profile's
 * resetFlags; the handler returns false.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ResetFlagsActionHandler implements ActionDispatcher.ActionHandler {
        @Override
        public String getActionName() {
            return "resetFlags";
        }
        @Override
        public boolean handle(HashMap<String, Object> data)
        {

            boolean ok = false;

            // data must not be null; the flags value is converted by CommonUtils.toInt.
            int flags = CommonUtils.toInt(data.get("flags"));

            ServiceLocator.getUserProfile().resetFlags(flags);

            return ok;
        }
    }
