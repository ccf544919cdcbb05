/*
 * Draws rewards from the drop table named by the key. When given a map object, it spawns them on
 * the island map next to that object's sprite.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.m.d;

import java.util.ArrayList;

public class MapDropBonus extends BonusItem {
    @Override
    public void apply() {
        // Calls applyAt with no object, so rewards are drawn but no spawn position is computed.
        applyAt(null);
    }

    public void applyAt(IslandObject object) {
        BonusTable tab = BonusTable.loadByName(getKey());
        ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().dropRewards(tab);

        IslandMap controller = ServiceLocator.getGameController().getPlayerStats();
        if(object != null)
        {
            // Drop the items next to the object's sprite
            d pos = new d();
            // The spawn point is offset 115 along a and 97 along b from the sprite's current
            // position.
            pos.a = object.sprite.getPosition().a + 115;
            pos.b = object.sprite.getPosition().b + 97;
            controller.spawnItems(rewards, pos);
        }
    }
}
