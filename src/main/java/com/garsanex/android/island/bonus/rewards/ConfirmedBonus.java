/*
 * Reward that asks for confirmation in the chest bonus dialog. Once confirmed, it plays a sound,
 * grants the reward for its key through WonderBadge, removes one unit of the key's resource and
 * reloads the inventory, resource and warehouse lists. Closing the dialog without confirming
 * changes nothing.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.WonderBadge;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.inventory.list.InventoryListBuilder;
import com.garsanex.android.island.inventory.list.ResourceListBuilder;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.m.d;

public class ConfirmedBonus extends BonusItem {

    private long timestamp;

    @Override
    public void apply() {
        final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        final String key = getKey();

        WindowUtils.showChestBonusDialog(key, new WindowUtils.SimpleCallback() {
            // Stops repeated confirmations from granting the reward or removing a unit more than
            // once.
            boolean rewarded = false;

            @Override
            public void onConfirm() {
                if (rewarded)
                    return;
                rewarded = true;

                SoundManager.playEffect(R.raw.zamok);
                // Grants the reward using the key captured when apply ran, with a null d argument.
                WonderBadge.giveReward(key, (d) null);

                // Removal reads the key again through getKey when the player confirms, rather than
                // using the captured local.
                resourceManager.addResource( ConfirmedBonus.this.getKey(), -1L );
                InventoryListBuilder.reloadInstance();
                ResourceListBuilder.reloadInstance();
                WarehouseDialog.refreshAdapter();
            }
        }, null,2);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
