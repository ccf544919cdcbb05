/*
 * Handles "sendEvents" by setting LogManager's force-upload flag before calling checkAndUpload, so
 * the upload check runs with the flag already set; it always returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NetworkActionManager;

import java.util.HashMap;

public class SendEventActionHandler  implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        LogManager.instance().setForceUploadFlag();
        LogManager.instance().checkAndUpload();
        return true;
    }

    public String actionCanProcess() {
        return "sendEvents";
    }
}
