/*
 * Handles the "blockVersion" action by passing the title, text, first button label, its action,
 * its parameter and the version from the params map to LockManager.lock, then returns true.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.LockManager;

import java.util.HashMap;

public class BlockVersionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "blockVersion";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        // Any missing key is passed on as null.
        String title = (String)params.get("title");
        String message = (String)params.get("text");
        String buttonAction = (String)params.get("text1");
        String action = (String)params.get("action1");
        String actionParams = (String)params.get("param1");
        String version = (String)params.get("version");

        LockManager.getInstance().lock(title, message, buttonAction, action, actionParams, version);

        return true;
    }
}
