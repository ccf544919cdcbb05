/*
 * Handles a tap on a building row's icon or price area by opening a buy confirmation that quotes
 * the building's name and price. The confirm and cancel choices go to ConfirmPurchaseCallback and
 * CancelPurchaseCallback, and both of them clear busy.
 */
package com.garsanex.android.island.dialogs;

import android.view.View;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;

class BuildingCellClickListener implements View.OnClickListener {
    final BestOfBestDialog owner;
    final String name;
    final String price;
    final String inapp;

    /**
     * True from the first tap until a callback resets it, so repeated taps do not stack
     * confirmation dialogs.
     */
    boolean busy;

    BuildingCellClickListener(final BestOfBestDialog owner, final String name, final String price, final String inapp) {
        this.owner = owner;
        this.name = name;
        this.price = price;
        this.inapp = inapp;
        this.busy = false;
    }

    @Override
    public void onClick(final View v) {
        if (!busy) {
            busy = true;
            String s1 = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            // The localized template receives the name first and then the price, so its format
            // specifiers must follow that order.
            String s2 = String.format(IslandGameController.getLocalizedStringById(R.string.buy_best_building_alert), name, price);
            String s3 = IslandGameController.getLocalizedStringById(R.string.buttonBuyText);
            String s4 = IslandGameController.getLocalizedStringById(R.string.cancelText);

            // The same instance fills both trailing callback arguments, so each of those paths
            // resets busy.
            CancelPurchaseCallback cancelListener = new CancelPurchaseCallback(this);

            MessageDialog.show(s1,
                    s2,
                    s3,
                    new ConfirmPurchaseCallback(this),
                    s4,
                    cancelListener,
                    cancelListener);
        }
    }
}
