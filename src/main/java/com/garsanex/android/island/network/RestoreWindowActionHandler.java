/*
 * Handles "restoreWindow" by starting the game service's restore procedure with argument 3; it
 * never reads the action's contents and always returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class RestoreWindowActionHandler  implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        ServiceLocator.getGameService().initRestoreProc(3);
        return true;
    }

    public String actionCanProcess() {
        return "restoreWindow";
    }
}
