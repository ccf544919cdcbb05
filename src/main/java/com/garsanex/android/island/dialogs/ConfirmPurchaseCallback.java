/*
 * Runs when the buy confirmation is accepted. With network and billing both available it asks
 * PurchaseManager2 to consume the purchase for the row's inapp id; otherwise it shows a connection
 * error or a store-unavailable message.
 */
package com.garsanex.android.island.dialogs;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

class ConfirmPurchaseCallback implements MessageDialog.Callback {
    final BuildingCellClickListener l;

    ConfirmPurchaseCallback(BuildingCellClickListener l) {
        this.l = l;
    }

    @Override
    public void onClick() {
        // Network is checked before billing, so an offline device gets the connection message even
        // when billing is ready.
        if (ServiceLocator.getSaveManager().isNetworkAvailable()) {
            if (PurchaseManager2.getInstance().isBillingReady()) {
                PurchaseManager2.getInstance().consumePurchase(l.inapp);
                ServiceLocator.getGameController().isRunning();
            }
            else {
                String s1 = c.a.getString(R.string.error);
                String s2 = c.a.getString(R.string.buttonCloseText);

                MessageDialog.show(s1, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), s2, null);
            }
        }
        else {
            String s1 = c.a.getString(R.string.errorConnection);
            String s2 = c.a.getString(R.string.buttonCloseText);

            MessageDialog.show(s1, c.a.getString(R.string.networkErrorTextPurchaseWindow), s2, null);
        }

        // Reset after every branch, so the row accepts taps again after an error as well as after
        // a purchase request.
        l.busy = false;
    }
}
