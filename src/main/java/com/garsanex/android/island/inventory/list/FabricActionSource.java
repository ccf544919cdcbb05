/*
 * Collects the player's visible fabric resources with a non-zero count as resource entries, then
 * orders them by their position in the configured resources order list. Each construction runs
 * reset and records itself in a static field, and reset rebuilds the same list in place.
 */
package com.garsanex.android.island.inventory.list;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus.BonusProvider;
import com.garsanex.android.island.bonus.rewards.ResourceAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FabricActionSource implements BonusProvider {

    /**
     * Holds the most recently constructed source; each constructor call overwrites it.
     */
    private static FabricActionSource instance;
    ArrayList<BonusItem> items;

    public FabricActionSource(){
        instance = this;
        items = new ArrayList<BonusItem>();
        reset();
    }

    @Override
    public void reset() {
        items.clear();

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

        for (String key : rm.getResourceNames()) {
            // Keys that the resource manager does not report as resources are skipped before their
            // type is read.
            if (ServiceLocator.getUserProfile().getResourceManager().isResource(key) == false) continue;
            String rType = rm.getType(key);
            String rSubtype =  rm.getSubtype(key);
            boolean rIsHidden = rm.isHidden(key);

            // An entry needs subtype "fabric" and type "resources", and must not be hidden.
            if ( rSubtype.equals("fabric") && rType.equals("resources") && !rIsHidden ){
                ResourceAction item = new ResourceAction();
                item.setKey(key);
                item.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceKey(key));
                item.setIcon(ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(key));
                // The amount kept on the entry is the resource count, and entries with a count of
                // 0 are left out.
                item.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(key));
                if( item.getAmount()!=0){
                    items.add(item);
                }
            }
        }

        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                return compareItems((BonusItem) left, (BonusItem) right);
            }

            public int compareItems(BonusItem left, BonusItem right) {
                @SuppressWarnings("unchecked")
                ArrayList resourcesOrderList = GameConfig.getResourcesOrderList();
                // Keys missing from the order list get index -1 and so sort ahead of every listed
                // key; with order [a, b], the keys b, c, a come out as c, a, b. Keys with equal
                // index compare as 0 and, since Collections.sort is stable, keep their scan order.
                return resourcesOrderList.indexOf(left.getKey()) < resourcesOrderList.indexOf(right.getKey()) ? -1 : resourcesOrderList.indexOf(left.getKey()) > resourcesOrderList.indexOf(right.getKey()) ? 1 : 0;
            }
        };
        Collections.sort(items, comparator);
    }

    @Override
    public ArrayList<BonusItem> getItems() {
        return items;
    }
}
