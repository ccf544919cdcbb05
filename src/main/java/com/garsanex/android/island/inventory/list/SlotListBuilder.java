/*
 * Lays out the warehouse grid as a list of CellPurchaseAction cells, using the warehouse obtained
 * by casting ServiceLocator.getEventLog to WarehouseController. reset appends the cells in four
 * runs: mode 3 for each history record, mode 0 for each stored event, mode 1 for the remaining
 * owned but empty slots up to getCount, and mode 2 for purchasable slots that pad the grid to a
 * multiple of four. As in the other builders, the constructor registers itself for reloadInstance
 * and getItems returns the live list.
 */
package com.garsanex.android.island.inventory.list;

import com.garsanex.android.island.WarehouseController;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus.BonusProvider;
import com.garsanex.android.island.bonus.rewards.CellPurchaseAction;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotListBuilder implements BonusProvider {
    private static SlotListBuilder instance;
    public static void reloadInstance(){
        instance.reset();
    }

    ArrayList<BonusItem> entries;
    public SlotListBuilder() {
        entries = new ArrayList<BonusItem>();
        reset();
        // Unlike the other builders, the static field is set only after the first reset has
        // finished.
        instance = this;
    }

    @Override
    public void reset()
    {
        entries.clear();

        WarehouseController warehouse = (WarehouseController)ServiceLocator.getEventLog();

        int history_count = warehouse.getHistory().size();
        for (int i = 0; i < history_count; ++i)
        {
            CellPurchaseAction availableBonus = new CellPurchaseAction();
            availableBonus.setMode(3);
            HashMap<String, Object> history = (HashMap<String, Object>) warehouse.getHistory().get(i);
            String buildingName = (String)history.get("name");
            availableBonus.setTitle(buildingName);
            HashMap<String, Object> building = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingName);

            availableBonus.setIcon((String) building.get("icon"));
            // A record without a "uniq" id gets a fresh one written back into its map, so a later
            // reset that reads the same map reuses that id instead of generating another.
            Long cellId = (Long)history.get("uniq");
            if (cellId == null) {
                cellId = Building.generateUniqueId();
                history.put("uniq", cellId);
            }

            availableBonus.setCellId(cellId);
            entries.add(availableBonus);
        }

        int items_count = warehouse.getEvents().size();

        for (int i = 0; i < items_count; ++i)
        {
            CellPurchaseAction availableBonus = new CellPurchaseAction();
            availableBonus.setMode(0);
            HashMap<String, Object> history = (HashMap<String, Object>) warehouse.getEvents().get(i);
            String buildingName = (String)history.get("name");
            availableBonus.setTitle(buildingName);
            HashMap<String, Object> building = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingName);

            availableBonus.setIcon((String)building.get("icon"));
            Long cellId = (Long)history.get("uniq");
            if (cellId == null) {
                cellId = Building.generateUniqueId();
                history.put("uniq", cellId);
            }

            availableBonus.setCellId(cellId);
            entries.add(availableBonus);
        }

        // Starts after the last stored event, so when the events already fill getCount slots this
        // run adds nothing.
        for (int i = warehouse.getEvents().size(); i < warehouse.getCount(); ++i)
        {
            CellPurchaseAction availableBonus = new CellPurchaseAction();
            availableBonus.setMode(1);
            entries.add(availableBonus);
        }

        int valid_count = 0;
        // Fewer than four owned slots still produce one row of four cells.
        if (warehouse.getCount() < 4)
            valid_count = 4;
        else
        {
            valid_count = warehouse.getCount();
            // Rounds up past the next multiple of four, always adding 1 to 4 buyable cells: a
            // count of 6 gives 6 - 2 + 4 = 8, while a count of 8 gives 12, a full extra row.
            valid_count = valid_count + (-(valid_count % 4) + 4);
        }

        for (int i = warehouse.getCount(); i < valid_count; ++i)
        {
            CellPurchaseAction availableBonus = new CellPurchaseAction();
            availableBonus.setMode(2);

            // For buy type 1 the getCellCost value is set as the cell's price; for any other type
            // the same value is set as its level.
            int type = WarehouseController.getBuyType(i);
            if (type == 1)
                availableBonus.setCellPrice(WarehouseController.getCellCost(i));
            else
                availableBonus.setCellLevel(WarehouseController.getCellCost(i));

            entries.add(availableBonus);
        }
    }

    @Override
    public ArrayList<BonusItem> getItems() {
        return entries;
    }
}
