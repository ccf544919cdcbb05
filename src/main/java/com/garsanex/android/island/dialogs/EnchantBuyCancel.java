/*
 * Resets the owning EnchantBuyListener's confirming flag when the purchase is declined, so the
 * slot can be tapped again.
 */
package com.garsanex.android.island.dialogs;

import com.garsanex.android.island.MessageDialog;

class EnchantBuyCancel implements MessageDialog.Callback {
    final EnchantBuyListener listener;
    EnchantBuyCancel(EnchantBuyListener l) {
        listener = l;
    }

    public void onAction() {
        listener.confirming = false;
    }
}
