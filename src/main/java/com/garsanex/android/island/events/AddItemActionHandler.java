/*
 * Handles the "addItem" action by adding "bonusValue" units of the resource named by "bonusType"
 * to the player's resource manager.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddItemActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "addItem";
    }

    @Override
    public boolean handle(HashMap<String, Object> action) {
        String bonusType = null;
        int bonusValue = 0;

        try {
            bonusValue = CommonUtils.toInt(action.get("bonusValue"));
            bonusType = (String) action.get("bonusType");

        } catch (Exception e) {
            // A failure while reading either field, such as a bonusType that is not a String,
            // rejects the action.
            return false;
        }

        // A missing type or a zero amount counts as handled but changes nothing.
        if (bonusType == null || bonusValue == 0) {
            return true;
        }

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        resourceManager.addResource(bonusType, (long) bonusValue);

        return true;
    }
}
