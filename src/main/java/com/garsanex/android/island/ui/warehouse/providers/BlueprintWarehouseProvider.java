/*
 * Builds the warehouse list of blueprints the player has started collecting, reading every value
 * from the profile's blueprint manager through ServiceLocator. The constructor fills the list
 * once, buildItems clears and refills it, and allItems hands back that same list object.
 */
package com.garsanex.android.island.ui.warehouse.providers;

import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.InventoryProvider;
import com.garsanex.android.island.ui.warehouse.items.BlueprintItem;

import java.util.ArrayList;

public class BlueprintWarehouseProvider implements InventoryProvider
{
    /**
     * This list is refilled in place by buildItems, so a reference obtained from allItems sees
     * later rebuilds.
     */
    ArrayList<InventoryItem> _items;

    public BlueprintWarehouseProvider()
    {
        _items = new ArrayList<>();
        buildItems();
    }

    @Override
    public void buildItems()
    {
        _items.clear();

        for (String resId : ServiceLocator.getProfileState().getBlueprintManager().getAllNames())
        {
            int partDiscoveredCount = ServiceLocator.getProfileState().getBlueprintManager().getBlueprintPartCount_noRepeat(resId);

            // Blueprints with no discovered parts are left out of the warehouse entirely.
            if(partDiscoveredCount == 0)
                continue;

            ServiceLocator.getProfileState().getBlueprintManager().getBlueprintPartCount(resId);
            int totalCount = ServiceLocator.getProfileState().getBlueprintManager().getCount(resId);

            BlueprintItem item = new BlueprintItem();
            item.setBlueprintName(resId);
            item.setName(ServiceLocator.getProfileState().getBlueprintManager().getBlueprintName(resId));
            item.setIcon(ServiceLocator.getProfileState().getBlueprintManager().resourceIconLarge(resId));

            // The parts label joins the no-repeat discovered count and getCount's value with a
            // slash, e.g. 3 and 5 give "3/5".
            String partsRepeat = Integer.toString(partDiscoveredCount);
            partsRepeat += "/";
            partsRepeat += Integer.toString(totalCount);

            item.setPartsCount(partsRepeat);
            _items.add(item);
        }
    }

    @Override
    public ArrayList<InventoryItem> allItems()
    {
        return _items;
    }
}
