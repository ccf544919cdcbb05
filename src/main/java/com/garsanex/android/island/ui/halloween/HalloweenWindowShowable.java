/*
 * Lets callers that use the WindowShowable interface open the event window through its guarded
 * static show().
 */
package com.garsanex.android.island.ui.halloween;

import com.garsanex.android.island.ui.WindowShowable;

public class HalloweenWindowShowable implements WindowShowable {
    @Override
    public void show() {
        HalloweenEventWindow.show();
    }
}
