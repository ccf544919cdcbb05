/*
 * Builds the flat list of warehouse grid cells for the inventory UI from the Warehouse service.
 * Each rebuild clears _items and appends, in this order: special objects (type 3), stored objects
 * (type 0), empty free slots (type 1) up to capacity, then buyable slots (type 2) priced per
 * index. The last-constructed provider is kept in a static field so that refreshItems can rebuild
 * it from elsewhere. For that reason, a provider must be constructed before refreshItems is
 * called.
 */
package com.garsanex.android.island.ui.warehouse.providers;

import com.garsanex.android.island.Warehouse;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.InventoryProvider;
import com.garsanex.android.island.ui.warehouse.items.WarehouseItem;

import java.util.ArrayList;
import java.util.HashMap;

public class WarehouseProvider implements InventoryProvider {
    private static WarehouseProvider instance;
    ArrayList<InventoryItem> _items = new ArrayList<InventoryItem>();
    private static final int ITEMS_COUNT_MIN = 4;

    public static void refreshItems() {
        instance.buildItems();
    }

    public WarehouseProvider() {
        buildItems();
        instance = this;
    }

    @Override
    public void buildItems() {
        _items.clear();

        Warehouse w = (Warehouse)ServiceLocator.getWarehouse();

        // Walks backwards so the last-added object shows first. A missing uniq is generated and
        // written back into the warehouse's own map, so the id stays the same on later rebuilds.
        for (int i = w.getSpecialObjects().size()-1; i >-1; i--) {
            WarehouseItem item = new WarehouseItem();
            item.setType(3);
            HashMap<String, Object> data = w.getSpecialObjects().get(i);
            String name = (String)data.get("name");
            item.setName(name);
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
            String icon = (String)info.get("icon");
            item.setIcon(icon);
            Long uniq = (Long) data.get("uniq");
            if (uniq == null) {
                uniq = Building.genUniq();
                data.put("uniq", uniq);
            }
            item.setUniq(uniq);
            _items.add(item);
        }

        for (int i = w.getObjects().size()-1; i >-1; i--) {
            WarehouseItem item = new WarehouseItem();
            item.setType(0);
            HashMap<String, Object> data = w.getObjects().get(i);
            String name = (String)data.get("name");
            item.setName(name);
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
            String icon = (String)info.get("icon");
            item.setIcon(icon);
            Long uniq = (Long) data.get("uniq");
            if (uniq == null) {
                uniq = Building.genUniq();
                data.put("uniq", uniq);
            }
            item.setUniq(uniq);
            _items.add(item);
        }

        // Special objects take no capacity, so free slots start at the stored-object count. No
        // free slots are added if objects already fill capacity.
        for (int i = w.getObjects().size(); i < w.getCapacity(); i++) {
            WarehouseItem item = new WarehouseItem();
            item.setType(1);
            _items.add(item);
        }

        // pad the grid up to a full row of ITEMS_COUNT_MIN buyable slots
        int minCapacity = (w.getCapacity() >= ITEMS_COUNT_MIN)
            ? w.getCapacity() + -(w.getCapacity() % ITEMS_COUNT_MIN) + ITEMS_COUNT_MIN : ITEMS_COUNT_MIN;

        // Capacity 6 gives minCapacity 6-2+4=8, so slots 6 and 7 are buyable. Capacity 8 gives 12,
        // and capacity 2 gives 4, so there is always at least one buyable slot. Each slot's cost
        // type picks money1 when it is 1, otherwise money2.
        for (int i = w.getCapacity(); i < minCapacity; i++) {
            WarehouseItem item = new WarehouseItem();
            item.setType(2);
            if (Warehouse.placeCostType(i) == 1)
                item.setMoney1(Warehouse.placeCost(i));
            else
                item.setMoney2(Warehouse.placeCost(i));
            _items.add(item);
        }

    }

    @Override
    public ArrayList<InventoryItem> allItems() {
        // Returns the live list, which the next buildItems clears and refills in place.
        return _items;
    }
}
