/*
 * Handles "sendEvents" by marking the event logger for a forced send and then flushing it, so the
 * flush check sees the force flag; it always returns true.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.EventLogger;

import java.util.HashMap;

public class SendEventsAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "sendEvents";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        EventLogger.getInstance().markForceSend();
        EventLogger.getInstance().flushIfNeeded();
        return true;
    }
}
