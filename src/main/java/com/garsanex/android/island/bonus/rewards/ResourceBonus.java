/*
 * Reward that, when applied, passes its key and the server store's reward data for that key to
 * BossManager.sendBossRewards. The amount is only stored and returned.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.services.ServiceLocator;

public class ResourceBonus extends BonusItem {
    private long amount;

    @Override
    public void apply() {
        String name = getKey();
        BossManager.sendBossRewards(name, ServiceLocator.getServerStore().getRewardData(name));
    }


    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
