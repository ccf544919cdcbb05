/*
 * Adapts ThanksgivingDayWindow to the WindowShowable interface by forwarding show().
 */
package com.garsanex.android.island.ui.turkey;

import com.garsanex.android.island.ui.WindowShowable;

public class ThanksgivingWindowShowable implements WindowShowable {
    @Override
    public void show() {
        ThanksgivingDayWindow.show();
    }
}
