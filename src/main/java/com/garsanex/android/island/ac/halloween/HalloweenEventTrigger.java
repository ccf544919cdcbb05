/*
 * Adapts HalloweenDialog.show to the Action interface, so running the action opens the event
 * popup.
 */
package com.garsanex.android.island.ac.halloween;

import com.garsanex.android.island.dialogs.Action;

public class HalloweenEventTrigger implements Action {
    @Override
    public void run() {
            HalloweenDialog.show();
    }
}
