/*
 * Dialog callback that clears the owning BuyEnchantSlotListener's purchasing flag, so its slot
 * button can open a purchase prompt again.
 */
package com.garsanex.android.island.clan;

import com.garsanex.android.island.MessageDialog;

class BuyCancelListener implements MessageDialog.Callback {
    final BuyEnchantSlotListener listener;

    BuyCancelListener(BuyEnchantSlotListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        this.listener.purchasing = false;
    }
}
