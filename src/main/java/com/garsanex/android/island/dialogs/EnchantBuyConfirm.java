/*
 * Completes a locked enchant slot purchase once the player accepts. It charges the premium price,
 * clears the slot in the window's enchantSlots, raises the bought-cell achievement counter,
 * redraws the cells and clears the listener's confirming flag.
 */
package com.garsanex.android.island.dialogs;

import com.garsanex.android.island.R;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

class EnchantBuyConfirm implements MessageDialog.Callback {
    final EnchantBuyListener listener;
    EnchantBuyConfirm(EnchantBuyListener l) {
        listener = l;
    }

    public void onAction() {
        SoundManager.playEffect(R.raw.click_to_collect_profit);
        // The price is passed negated, matching the sign EnchantBuyListener used for
        // canSpendPremium.
        ServiceLocator.getUserProfile().spendPremium(-listener.slotPrice);
        listener.outer.enchantSlots.clearSlot(listener.slotIndex);
        AchievementManager.getInstance().increaseCounter(1L, "count_enchant_cell_bought");
        listener.outer.rebuildEnchantCells();
        listener.confirming = false;
    }
}
