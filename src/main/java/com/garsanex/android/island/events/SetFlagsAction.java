/*
 * Handles "setFlags" by converting the flags parameter to an int and storing it on the user
 * profile; it returns false even after storing.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SetFlagsAction implements ActionDispatcher.ActionHandler{
    @Override
    public String getActionName() {
        return "setFlags";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        int flags = CommonUtils.toInt(params.get("flags"));
        ServiceLocator.getUserProfile().setFlags(flags);
        return false;
    }
}
