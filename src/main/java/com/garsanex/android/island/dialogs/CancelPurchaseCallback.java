/*
 * Resets the owning row listener's busy flag when the buy confirmation is declined, so the row can
 * be tapped again.
 */
package com.garsanex.android.island.dialogs;

import com.garsanex.android.island.MessageDialog;

class CancelPurchaseCallback implements MessageDialog.Callback {
    final BuildingCellClickListener l;

    CancelPurchaseCallback(BuildingCellClickListener l) {
        this.l = l;
    }

    @Override
    public void onClick() {
        l.busy = false;
    }
}
