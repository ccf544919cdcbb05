/*
 * Inventory entry for a plain resource: applying it only opens the item's description, while
 * amount just holds a count set by whoever builds the entry.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.bonus.BonusItem;

public class ResourceAction extends BonusItem {

    private long amount;

    @Override
    public void apply() {
        WindowUtils.showItemDescription(getKey());
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
