/*
 * Action whose run opens ThanksgivingDialog through its guarded static show.
 */
package com.garsanex.android.island.dialogs3;

import com.garsanex.android.island.dialogs.Action;

public class ThanksgivingDialogLauncher implements Action {

    @Override
    public void run() {
        ThanksgivingDialog.show();
    }
}
