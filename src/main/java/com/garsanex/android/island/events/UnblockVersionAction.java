/*
 * Handles the unblockVersion action by unlocking the LockManager singleton and reporting success.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.LockManager;

import java.util.HashMap;

public class UnblockVersionAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "unblockVersion";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        // Params are ignored, and true is returned on every call.
        LockManager.getInstance().unlock();
        return true;
    }
}
