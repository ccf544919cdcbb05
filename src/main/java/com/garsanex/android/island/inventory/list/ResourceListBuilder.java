/*
 * Builds the sector's list of ordinary resources for display. A name from the user profile's
 * ResourceManager becomes a ResourceAction when it is a resource of type "resources", its subtype
 * is not "fabric", its category equals the sector id, it is not hidden and its count is nonzero.
 * reset then sorts the list by position in GameConfig's resources order list, and the static
 * instance lets reloadInstance rebuild the builder constructed last.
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

public class ResourceListBuilder implements BonusProvider {
    private static ResourceListBuilder instance;
    /**
     * Needs a builder to have been constructed first; otherwise the static field is null and this
     * call throws NullPointerException.
     */
    public static void reloadInstance(){
        instance.reset();
    }

    private int sectorId;
    ArrayList<BonusItem> entries;

    public ResourceListBuilder(int sectorId)
    {
        instance = this;
        this.sectorId = sectorId;
        entries = new ArrayList<BonusItem>();
        reset();
    }

    @Override
    public void reset()
    {
        // The same list object is emptied and refilled, so callers holding getItems see the new
        // contents.
        entries.clear();
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

        for (String name : rm.getResourceNames())
        {
            if (ServiceLocator.getUserProfile().getResourceManager().isResource(name))
            {
            int cat = ServiceLocator.getUserProfile().getResourceManager().getCategory(name);
            String type = rm.getType(name);
            String type2 = rm.getSubtype(name);
                boolean hidden = rm.isHidden(name);

                if (!type2.equals("fabric") && sectorId == cat && type.equals("resources") && !hidden)
                {
                ResourceAction availableBonus = new ResourceAction();
                availableBonus.setKey(name);
                availableBonus.setTitle(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(name));
                availableBonus.setIcon(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
                availableBonus.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));

                    // Zero counts are left out, but negative ones are kept.
                    if (availableBonus.getAmount() != 0)
                        entries.add(availableBonus);
                }
            }
        }

        Comparator<BonusItem> comp = new Comparator<BonusItem>() {

            @Override
            public int compare(BonusItem lhs, BonusItem rhs) {
                int res = 0;

                ArrayList<Object> orderList = GameConfig.getResourcesOrderList();

                // Keys absent from the order list have index -1 and sort first; because the sort
                // is stable, tied entries keep the resource manager's name order.
                if (orderList.indexOf(lhs.getKey()) < orderList.indexOf(rhs.getKey()))
                    res = -1;
                else if (orderList.indexOf(lhs.getKey()) > orderList.indexOf(rhs.getKey()))
                    res = 1;

                return res;
            }
        };

        Collections.sort(entries, comp);
    }

    @Override
    public ArrayList<BonusItem> getItems() {
        return entries;
    }
}
