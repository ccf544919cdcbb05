/*
 * Builds a fixed registry of five bonus providers when constructed and hands them out by position.
 */
package com.garsanex.android.island.bonus;

import com.garsanex.android.island.inventory.list.ActionList;
import com.garsanex.android.island.inventory.list.FabricActionSource;
import com.garsanex.android.island.inventory.list.InventoryListBuilder;
import com.garsanex.android.island.inventory.list.ResourceListBuilder;
import com.garsanex.android.island.inventory.list.SlotListBuilder;

import java.util.ArrayList;

public class BonusList {

    ArrayList<BonusProvider> bonuses;

    private static int count = 0;
    private static int[] slotCounts = { 0, 0, 0 };

    /**
     * Insertion order fixes the indexes that getBonus uses: 0 is the slot list, 1 the resource
     * list, 2 the inventory list, 3 the action list and 4 the fabric action source.
     */
    public BonusList() {
        bonuses = new ArrayList<BonusProvider>();

        {
            SlotListBuilder b = new SlotListBuilder();
            bonuses.add(b);
        }

        {
            ResourceListBuilder r = new ResourceListBuilder(0);
            bonuses.add(r);
        }

        {
            InventoryListBuilder b = new InventoryListBuilder(0);
            bonuses.add(b);
        }
        {
            ActionList b = new ActionList();
            bonuses.add(b);
        }
        {
            bonuses.add(new FabricActionSource());
        }
    }

    /**
     * With the five default providers, an index outside 0 to 4 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public BonusProvider getBonus(int idx) {
        return bonuses.get(idx);
    }

}
