/*
 * Dialog callback run when the player confirms buying a locked enchant slot: it charges the
 * listener's slot cost in coins, clears that slot, counts the purchase toward an achievement,
 * redraws the window's enchant cells and then releases the purchasing flag.
 */
package com.garsanex.android.island.clan;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

class BuyConfirmListener implements MessageDialog.Callback {
    final BuyEnchantSlotListener listener;

    BuyConfirmListener(BuyEnchantSlotListener listener1) {
        this.listener = listener1;
    }

    @Override
    public void onConfirm() {
        SoundManager.playEffect(R.raw.click_to_collect_profit);
        ServiceLocator.getUserProfile().spendCoins(-this.listener.slotCost);
        this.listener.window.enchants.clearSlot(this.listener.slotIndex);
        AchievementManager.getInstance().increaseCounter(1L, "count_enchant_cell_bought");
        this.listener.window.refreshEnchants();
        this.listener.purchasing = false;
    }
}
