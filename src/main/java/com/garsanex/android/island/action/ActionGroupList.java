/*
 * Builds every shop group once in the constructor, in the fixed order that getGroup indexes into:
 * one group per shop tab from the key-value store, then an item offer list priced through
 * GameConfig, a resource offer list and a taler shop list. With five stored tabs, indices 0 to 4
 * are the tabs and 5, 6 and 7 are the three extra groups.
 */
package com.garsanex.android.island.action;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.dialogs.ShopDialog;
import com.garsanex.android.island.store.offers.BuildingOfferList;
import com.garsanex.android.island.store.offers.ItemOfferList;
import com.garsanex.android.island.store.offers.RegionOfferList;
import com.garsanex.android.island.store.offers.ResourceOfferList;
import com.garsanex.android.island.store.offers.TalerShopOfferList;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ActionGroupList {
    ArrayList<ActionGroup> groups;

    public ActionGroupList() {
        ArrayList buildingData = ServiceLocator.getKeyValueStore().getShopTabs();
        ArrayList gridCells = ServiceLocator.getGridState().getCells();
        groups = new ArrayList(ShopDialog.tabIndices.length);
        for (Object object : buildingData) {
            // the fifth tab lists the regions instead of buildings
            if (object == buildingData.get(4)) {
                RegionOfferList actionGroup = new RegionOfferList(gridCells);
                groups.add(actionGroup);
            } else {
                // Every other tab entry must itself be a list, or this cast throws
                // ClassCastException.
                ArrayList items = (ArrayList) object;
                BuildingOfferList actionGroup = new BuildingOfferList(items);
                groups.add(actionGroup);
            }
        }

        GameConfig.getInstance();
        ArrayList items = GameConfig.getShopResourcesWithPrice();
        ItemOfferList actionGroup = new ItemOfferList(items);
        groups.add(actionGroup);

        ResourceOfferList rlist = new ResourceOfferList();
        groups.add(rlist);

        TalerShopOfferList talerList = new TalerShopOfferList();
        groups.add(talerList);
    }

    public ActionGroup getGroup(int index) {
        return groups.get(index);
    }
}
