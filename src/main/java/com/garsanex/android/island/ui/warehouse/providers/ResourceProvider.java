/*
 * Lists the player's ordinary resources for one category, ordered by the static resource order.
 * The constructor stores the category, records itself as the static instance and builds once, so
 * refreshItems rebuilds the last constructed provider and needs one to exist. buildItems filters
 * the resource manager's names into ResourceItem entries, resets any negative stored counts after
 * the scan, then sorts the list.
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
import java.util.Set;

public class ResourceProvider implements InventoryProvider
{
    ArrayList<InventoryItem> _items;
    /**
     * This is the category id compared against resourceCategory for each resource.
     */
    private int _category;

    private static ResourceProvider instance;

    static public void refreshItems()
    {
        instance.buildItems();
    }

    public ResourceProvider(int category)
    {
        instance = this;
        _category = category;
        _items = new ArrayList<>();
        buildItems();
    }

    @Override
    public void buildItems()
    {
        _items.clear();

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        Set<String> resNamesSet = rm.getResNames();

        ArrayList<String> degradedResources = new ArrayList<>();
        // A resource is kept only if checkResource passes, its subtype is not "fabric", its
        // category matches, its type is "resources", it is not hidden and its final count is not
        // zero. Fabric resources are therefore left to FabricProvider.
        for(String resId: resNamesSet)
        {
            if (!ServiceLocator.getProfileState().getResourceManager().checkResource(resId))
                continue;

            int category = ServiceLocator.getProfileState().getResourceManager().resourceCategory(resId);

            String type = rm.resourceType(resId);
            String subtype = rm.resourceSubType(resId);
            boolean hidden = rm.isResourceHidden(resId);

            if(subtype.equals("fabric"))
                continue;

            if(_category != category)
                continue;

            if (!type.equals("resources"))
                continue;

            if (hidden)
                continue;

            ResourceItem item = new ResourceItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));

            // A negative count is shown as 1 for an infinite resource and as 0 otherwise, which
            // the next check drops. Example: an infinite resource stored at -1 is listed with
            // count 1, and a finite one stored at -1 is hidden; both ids are queued for reset.
            if(item.getCount() < 0)
            {
                degradedResources.add(resId);

                if (ServiceLocator.getProfileState().getResourceManager().isInfinite(resId))
                    item.setCount(1);
                else
                    item.setCount(0);
            }

            if(item.getCount() == 0)
                continue;

            _items.add(item);
        }

        // The resets run only after the loop, so none of them executes while the name set is being
        // walked.
        for (String resId : degradedResources)
            ServiceLocator.getProfileState().getResourceManager().resetResourceCount(resId);

        // Items are ordered by their index in StaticInfo.resourcesOrder(). Ids missing from it get
        // -1 and come first, e.g. the order [a, b] sorts b, x, a into x, a, b.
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
        // The stable sort keeps getResNames order among items with equal positions.
        Collections.sort(_items, comparatorSort);
    }

    @Override
    public ArrayList<InventoryItem> allItems()
    {
        return _items;
    }
}
