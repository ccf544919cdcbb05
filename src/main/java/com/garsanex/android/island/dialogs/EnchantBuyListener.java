/*
 * Handles a tap on a locked enchant slot in a BuildingWindow. After the level check and an
 * affordability check it opens a yes/no purchase dialog whose callbacks are EnchantBuyConfirm and
 * EnchantBuyCancel, and both share this listener's price, slot index and confirming flag.
 */
package com.garsanex.android.island.dialogs;

import android.view.View;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.services.ServiceLocator;

class EnchantBuyListener implements View.OnClickListener {
    final BuildingWindow outer;
    final long slotPrice;
    final int slotIndex;
    /**
     * True while the purchase dialog is open; taps are ignored until one of the callbacks clears
     * it.
     */
    boolean confirming;

    EnchantBuyListener(BuildingWindow o, long p, int i) {
        outer = o;
        slotPrice = p;
        slotIndex = i;
        confirming = false;
    }

    public void onClick(View view) {
        SoundManager.playEffect(R.raw.mouse_click);
        if (confirming)
            return;
        if (!outer.checkEnchantLevel())
            return;
        boolean can_spend = ServiceLocator.getUserProfile().canSpendPremium(-slotPrice);
        if (can_spend == false) {
            WindowUtils.showNotEnoughMoneyDialog(1);
            confirming = false;
            return;
        }
        final EnchantBuyConfirm confirm = new EnchantBuyConfirm(this);
        final EnchantBuyCancel cancel = new EnchantBuyCancel(this);

        MessageDialog.show(
                IslandGameController.getLocalizedStringById(R.string.enchant_slot_locked),
                String.format(IslandGameController.getLocalizedStringById(R.string.building_window_buy_enchant_confirm_text), slotPrice),
                IslandGameController.getLocalizedStringById(R.string.buttonYesText),
                confirm,
                IslandGameController.getLocalizedStringById(R.string.buttonNoText),
                cancel,
                cancel);
        // Set only after show() returns, so a failed check above never leaves taps blocked.
        confirming = true;
    }
}
