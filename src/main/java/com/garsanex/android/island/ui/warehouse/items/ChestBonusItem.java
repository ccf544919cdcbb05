/*
 * Inventory entry for a chest opened through the chest bonus craft window: the window's callback
 * plays the lock sound, opens the chest by its resource id through
 * WorldWonderBuilding.openWWChest, removes one chest from the resources, then refreshes both
 * provider lists and the warehouse window. The stored count is not used by activate.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.buildings.WorldWonderBuilding;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.providers.InventProvider;
import com.garsanex.android.island.ui.warehouse.providers.ResourceProvider;

public class ChestBonusItem extends InventoryItem
{
    private long _count;

    public ChestBonusItem()
    {
    }

    public void activate()
    {
        // Manager and chest name are final so the callback created below can use them when it runs
        // later.
        final ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        final String chestName = getResId();

        WindowUtils.showChestBonusCraftWindow(
            chestName,
            new WindowUtils.CallbackDelegate() {
                // Set on the first call, so a repeated callback from the same window opens at most
                // one chest.
                boolean locked;
                public void call() {
                    if (locked)
                        return;
                    locked = true;

                    SoundSystem.playSound(R.raw.zamok);

                    WorldWonderBuilding.openWWChest(chestName, null);

                    // Removal comes after the chest is opened, and the refreshes follow so the
                    // shown count drops by one.
                    manager.addResource(getResId(), -1);
                    InventProvider.refreshItems();
                    ResourceProvider.refreshItems();
                    WarehouseWindow.refresh();
                }
            },
            null,
            2);
    }

    public long getCount()
    {
        return _count;
    }

    public void setCount(long value)
    {
        _count = value;
    }
}
