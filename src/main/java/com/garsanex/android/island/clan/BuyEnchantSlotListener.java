/*
 * Click handler for a locked enchant slot in the clan hall window. On a click it checks the
 * player's level and coins, then opens a yes/no dialog. That dialog's confirm and cancel callbacks
 * share this instance to read the cost and slot index and to reset the purchasing flag.
 */
package com.garsanex.android.island.clan;

import android.view.View;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

class BuyEnchantSlotListener implements View.OnClickListener {
    final ClanHallWindow window;
    final long slotCost;
    final int slotIndex;
    /**
     * True while a purchase dialog is open, which blocks further prompts until BuyConfirmListener
     * or BuyCancelListener resets it.
     */
    boolean purchasing;

    BuyEnchantSlotListener(ClanHallWindow window1, long amount, int index) {
        this.window = window1;
        this.slotCost = amount;
        this.slotIndex = index;
        this.purchasing = false;
    }

    @Override
    public void onClick(View v) {
        SoundManager.playEffect(R.raw.mouse_click);

        if (!purchasing && this.window.hasEnchantLevel()) {
            if (ServiceLocator.getUserProfile().canSpendCoins(-this.slotCost)) {
                BuyConfirmListener onConfirm = new BuyConfirmListener(this);
                BuyCancelListener onCancel = new BuyCancelListener(this);
                String textTitle = IslandGameController.getLocalizedStringById(R.string.enchant_slot_locked);
                String textMessage = String.format(IslandGameController.getLocalizedStringById(R.string.building_window_buy_enchant_confirm_text), this.slotCost);

                // onCancel is passed twice, so both the No button and the last callback argument
                // clear the purchasing flag.
                MessageDialog.show(
                        textTitle, textMessage,
                        IslandGameController.getLocalizedStringById(R.string.buttonYesText), onConfirm,
                        IslandGameController.getLocalizedStringById(R.string.buttonNoText), onCancel,
                        onCancel);
                this.purchasing = true;
            } else {
                WindowUtils.showNotEnoughMoneyDialog(1);
                purchasing = false;
            }
        }
    }


}
