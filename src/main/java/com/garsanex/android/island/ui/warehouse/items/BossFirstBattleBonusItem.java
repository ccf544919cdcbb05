/*
 * Reward entry for a boss's first battle: activation builds a bonus from the resource id, applies
 * it with no counter, and, when a target map object is given, shows the drop on the current map
 * near that object's sprite. The no-argument activate passes null, so the bonus is applied but
 * nothing is shown on the map.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

import java.util.ArrayList;

import org.cocos2d.types.CGPoint;

public class BossFirstBattleBonusItem extends InventoryItem
{
    public BossFirstBattleBonusItem(){
    }

    public void activate()
    {
        activate(null);
    }

    public void activate(MapObject target)
    {
        String bossId = getResId();

        Bonus bonus = Bonus.makeBonus(bossId);
        ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(bonus);

        LogicMap currentMap  = ServiceLocator.getGameService().getCurrentMap();
        CGPoint position = new CGPoint();

        // Without a target, the drop is granted but never shown.
        if (target != null) {
            // Fixed offsets from the sprite position: a sprite at (200, 100) shows the bonuses at
            // (315, 197).
            position.x = target.spr.getPosition().x + 115f; //В центр сундука
            position.y = target.spr.getPosition().y + 97f;
            currentMap.showBonuses(drop, position);
        }
    }
}
