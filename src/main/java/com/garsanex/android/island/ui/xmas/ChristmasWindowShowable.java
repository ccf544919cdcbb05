/*
 * Adapts ChristmasEventWindow.show to the WindowShowable interface so the window can be shown
 * generically.
 */
package com.garsanex.android.island.ui.xmas;

import com.garsanex.android.island.ui.WindowShowable;

public class ChristmasWindowShowable implements WindowShowable {

    @Override
    public void show() {
        ChristmasEventWindow.show();
    }

}
