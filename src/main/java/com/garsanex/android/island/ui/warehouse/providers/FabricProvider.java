/*
 * Lists the fabric resources the player owns, ordered by the static resource order. The
 * constructor records itself in a static field and builds the list, so refreshItems rebuilds
 * whichever FabricProvider was constructed last and needs one to have been constructed first.
 * buildItems filters the resource manager's names into ResourceItem entries and then sorts them.
 */
package com.garsanex.android.island.ui.warehouse.providers;

import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.InventoryProvider;
import com.garsanex.android.island.ui.warehouse.items.ResourceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FabricProvider implements InventoryProvider
{
    ArrayList<InventoryItem> _items;

    /**
     * Holds the last constructed provider; each new constructor call replaces it.
     */
    private static FabricProvider instance;

    static public void refreshItems()
    {
        instance.buildItems();
    }

    public FabricProvider()
    {
        instance = this;
        _items = new ArrayList<>();
        buildItems();
    }

    @Override
    public void buildItems()
    {
        _items.clear();

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        // A resource is kept only if checkResource passes, its type is "resources" with subtype
        // "fabric", it is not hidden and its count is not zero.
        for(String resId: rm.getResNames())
        {
            if (!ServiceLocator.getProfileState().getResourceManager().checkResource(resId))
                continue;

            String type = rm.resourceType(resId);
            String subtype = rm.resourceSubType(resId);
            boolean hidden = rm.isResourceHidden(resId);

            if(!subtype.equals("fabric") || !type.equals("resources"))
                continue;

            if (hidden)
                continue;

            ResourceItem item = new ResourceItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));

            if(item.getCount() == 0)
                continue;

            _items.add(item);
        }

        // Orders items by their position in StaticInfo.resourcesOrder(); an id missing from that
        // list has index -1 and so sorts ahead of every listed id. Example: with the order [a, b],
        // items b, x, a end up as x, a, b.
        Comparator<InventoryItem> comparatorSort = new Comparator<InventoryItem>()
        {
            @Override
            public int compare(InventoryItem p1, InventoryItem p2)
            {
                ArrayList<Object> resourceOrder = StaticInfo.resourcesOrder();
                if (resourceOrder.indexOf(p1.getResId()) < resourceOrder.indexOf(p2.getResId()))
                    return -1;
                if (resourceOrder.indexOf(p1.getResId()) > resourceOrder.indexOf(p2.getResId()))
                    return 1;
                return 0;
            }
        };
        // Collections.sort is stable, so items with equal positions keep the order in which
        // getResNames yielded them.
        Collections.sort(_items, comparatorSort);
    }

    @Override
    public ArrayList<InventoryItem> allItems()
    {
        return _items;
    }
}
