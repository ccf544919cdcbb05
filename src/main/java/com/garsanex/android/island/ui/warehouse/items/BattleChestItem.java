/*
 * Inventory entry for a boss chest: activation uses the resource id as the boss id, asks the bonus
 * service to pick and save a random bonus for that boss, and opens the boss chest with it. The
 * stored count is not used by activate.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

public class BattleChestItem extends InventoryItem
{
    private long _count;

    public BattleChestItem()
    {

    }

    public void activate()
    {
        String bossId = getResId();
        BossManager.openBossChest(bossId, ServiceLocator.getBonuses().selectRandomBonusAndSave(bossId));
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
