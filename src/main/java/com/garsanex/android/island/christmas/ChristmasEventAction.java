/*
 * Action whose run opens the Christmas event dialog through ChristmasEventDialog.show.
 */
package com.garsanex.android.island.christmas;

import com.garsanex.android.island.dialogs.Action;

public class ChristmasEventAction implements Action {
    @Override
    public void run() {
        ChristmasEventDialog.show();
    }
}
