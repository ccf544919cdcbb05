/*
 * Handles "setSecondIslandValidFlag" by converting the flag parameter to a boolean and storing it
 * as the profile's second-island-valid state; it returns false even after storing.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SetSecondIslandValidFlagAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "setSecondIslandValidFlag";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        boolean flag = CommonUtils.toBoolean(params.get("flag"));
        ServiceLocator.getUserProfile().setSecondIslandValid(flag);
        return false;
    }
}
