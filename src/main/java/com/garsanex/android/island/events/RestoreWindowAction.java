/*
 * Handles the "restoreWindow" action by setting the game controller's level to 3 and always
 * reporting success; the parameters are not read.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class RestoreWindowAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "restoreWindow";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        ServiceLocator.getGameController().setLevel(3);

        return true;
    }
}
