/*
 * Builds the inventory's five tab sources in a fixed order and tracks which tab is active and a
 * stored position per tab. A tab index selects its provider by its place in the list, and
 * activateItem uses the active tab to find the provider and activate the entry at the given index.
 * The active tab and positions are static, so every instance reads and changes the same values.
 */
package com.garsanex.android.island.ui.warehouse;

import com.garsanex.android.island.ui.warehouse.providers.BlueprintWarehouseProvider;
import com.garsanex.android.island.ui.warehouse.providers.FabricProvider;
import com.garsanex.android.island.ui.warehouse.providers.InventProvider;
import com.garsanex.android.island.ui.warehouse.providers.ResourceProvider;
import com.garsanex.android.island.ui.warehouse.providers.WarehouseProvider;

import java.util.ArrayList;

public class InventoryContent
{
    /**
     * Tab indices match the order providers are added in the constructor: 0 is the warehouse
     * provider and 1 is the resource provider.
     */
    private static final int TAB_WAREHOUSE   = 0;
    private static final int TAB_RESOURCES1  = 1;
    /**
     * Equals both the number of providers added and the length of _tabPositions, and bounds
     * setActiveTab and tabPosition.
     */
    private static final int TABS_INVENTORY_COUNT = 5;

    private static final int COUNT_CELLS_IN_COLUMN = 2;


    ArrayList<InventoryProvider> _providers = new ArrayList<InventoryProvider>();

    /**
     * Static, so the selected tab outlives any single InventoryContent and is shared by all of
     * them.
     */
    private static int _activeTab = 0;
    private static int[] _tabPositions = new int[] {0,0,0,0,0};

    /**
     * The order of the add calls below defines each tab's index, so reordering them changes which
     * provider every tab number reaches.
     */
    public InventoryContent()
    {
        WarehouseProvider warehouse = new WarehouseProvider();
        _providers.add(warehouse);

        ResourceProvider resources = new ResourceProvider(0);
        _providers.add(resources);

        InventProvider invent = new InventProvider(0);
        _providers.add(invent);

        BlueprintWarehouseProvider blueprints = new BlueprintWarehouseProvider();
        _providers.add(blueprints);

        FabricProvider fabric = new FabricProvider();
        _providers.add(fabric);
    }


    //-------------------------------- Tabs ---------------------------------------

    private void setActiveTab(int tab)
    {
        // Out-of-range values leave the active tab unchanged, so setActiveTab(5) does nothing and
        // the tab stays as it was.
        if (tab != _activeTab && tab >= 0 && tab < TABS_INVENTORY_COUNT)
            _activeTab = tab;
    }

    private int activeTab()
    {
        return _activeTab;
    }

    private boolean atWarehouse()
    {
        return _activeTab == TAB_WAREHOUSE;
    }

    private void resetTabPositions()
    {
        _activeTab = 0;
        for (int i=0; i<TABS_INVENTORY_COUNT; ++i)
        {
            _tabPositions[i] = 0;
        }
    }

    private int tabPosition(int tab)
    {
        // An index at or above the count returns 0 instead of reading past the array.
        if (tab < TABS_INVENTORY_COUNT)
        {
            return _tabPositions[tab];
        }
        return 0;
    }

    private void activateItem(int idx)
    {
        InventoryProvider provider = getProvider(_activeTab);

        // An index at or beyond the provider's item count is ignored, so tapping an empty cell
        // activates nothing.
        if (idx < provider.allItems().size())
        {
            InventoryItem item = provider.allItems().get(idx);
            item.activate();
        }
    }

    public InventoryProvider getProvider(int tab)
    {
        // Indexes the provider list directly, so any tab outside 0 to 4 makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return _providers.get(tab);
    }

    public void rebuildItems()
    {

    }

}
