/*
 * Builds the taler-shop list from the cells of the taler shop service, and builds it again
 * whenever a NotifyTalerShopUpdate notification arrives. Each cell's type selects one of three
 * builders. Resource, inventory and building cells carry their taler price as a resource
 * requirement map, while nonexistent_item cells become placeholder entries. A rebuild replaces
 * _items with a new list rather than clearing the old one, so a list taken earlier from allItems
 * keeps the previous contents.
 */
package com.garsanex.android.island.ui.shop.providers;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.shop.ShopItem;
import com.garsanex.android.island.ui.shop.ShopProvider;
import com.garsanex.android.island.ui.shop.items.TalerShopItem;

import java.util.ArrayList;
import java.util.HashMap;

public class TalerShopProvider implements ShopProvider {

    private ArrayList<ShopItem> _items;
    /**
     * The observer registered in the constructor. Its callback rebuilds the items from the
     * service's current cells.
     */
    NotificationObserver mObserver;

    public TalerShopProvider()
    {
        _items = new ArrayList<ShopItem>();
        buildItems();
        // Each notification builds a fresh list. The notification's sender and data are ignored.
        mObserver = new NotificationObserver("NotifyTalerShopUpdate") {
            @Override
            public void onMessage(Object sender, Object data) {
                _items = new ArrayList<ShopItem>();
                buildItems();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObserver);
    }

    @Override
    public ArrayList<ShopItem> allItems() {
        return _items;
    }

    private void buildItems()
    {
        // The cast only relabels the element type of the cells returned by the service.
        ArrayList<HashMap> shopItemsList = (ArrayList<HashMap>) (ArrayList) ServiceLocator.getTalerShopService().getCells();
        for (HashMap map : shopItemsList)
        {
            // type must be non-null. Cells of unknown types are skipped.
            String type = (String) map.get("type");
            if (type.equals("resource") || type.equals("inventory"))
            {
                buildResourceItem(map);
            }
            else if (type.equals("building"))
            {
                buildBuildingItem(map);
            }else if(type.equals("nonexistent_item")){
                buildNonExistingItem(map);
            }

        }
    }

    /**
     * Builds a placeholder cell with a question-mark icon, the delivery caption and a mask of 4.
     * Its price is stored under the key taler directly, not in the name/count shape the other
     * builders use.
     */
    private void buildNonExistingItem(HashMap<String, Object> buildings) {
        TalerShopItem item = new TalerShopItem();
        String name = String.valueOf(buildings.get("name"));
        String caption = Game.getStringById(R.string.delivery);


        ArrayList resources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> resource = new HashMap<String, Object>();

        resource.put("taler", buildings.get("price"));
        resources.add(resource);

        item.setName(name);
        item.setCaption(caption);
        // timeEnd becomes the item's time, as it does in the other two builders.
        item.setTime(AndroidHelpers.getLongValue(buildings.get("timeEnd")));
        item.setResources(resources);
        item.setPriceMask(4);
        item.setType("nonexistent_item");
        item.setIcon("question.png");

        _items.add(item);
    }

    private void buildResourceItem(HashMap<String, Object> buildings)
    {
        TalerShopItem item = new TalerShopItem();

        String name = String.valueOf(buildings.get("name"));
        String caption = Game.getStringById("resource_" + name);


        ArrayList resources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> resource = new HashMap<String, Object>();
        // The requirement map holds the name taler, the cell's price as the count, and the message
        // key used when the player has too few talers. Buildings use the same map shape.
        resource.put("name", "taler");
        resource.put("count", buildings.get("price"));
        resource.put("specialNotEnoughResText", "not_enough_talers");
        resources.add(resource);

        item.setName(name);
        item.setCaption(caption);
        item.setTime(AndroidHelpers.getLongValue(buildings.get("timeEnd")));
        item.setResources(resources);
        // The mask is fixed at 3, and no money prices are set on resource items.
        item.setPriceMask(3);
        item.setType(String.valueOf(buildings.get("type")));
        item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(item.getName()));

        _items.add(item);
    }

    /**
     * Building cells get zero money prices, so the taler resource map is their only price. Icon,
     * size, level and discount come from the building's map-object info.
     */
    private void buildBuildingItem(HashMap<String, Object> buildings)
    {
        TalerShopItem item = new TalerShopItem();

        String name = String.valueOf(buildings.get("name"));
        String caption = Game.getStringById(name);

        HashMap<String, Object> tempInfo = ServiceLocator.getMapObjectInfo().info(name);
        String icon = (String) tempInfo.get("icon");

        ArrayList resources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> resource = new HashMap<String, Object>();
        resource.put("name", "taler");
        resource.put("count", buildings.get("price"));
        resource.put("specialNotEnoughResText", "not_enough_talers");
        resources.add(resource);

        // next checking building may be added to map
        boolean isLocked = !ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName(name);
        // The second check runs only when the first passes, so either failure locks the item.
        if (!isLocked) isLocked = !ServiceLocator.getMap().getController().canConstructBuildingOnNextBuildingByName(name);

        // Size is unboxed with no fallback, so the building's info must contain it.
        int size = (Integer)tempInfo.get("size");

        int level = AndroidHelpers.getIntValue(tempInfo.get("level"));

        item.setName(name);
        item.setIcon(icon);
        item.setCaption(caption);
        item.setMoney1(0);
        item.setMoney2(0);
        item.setResources(resources);
        item.setFriends(0);
        item.setPriceMask(3);
        item.setChecked(false);
        item.setLocked(isLocked);
        item.setSize(size);
        item.setLevel(level);
        item.setType(String.valueOf(buildings.get("type")));
        item.setTime(AndroidHelpers.getLongValue(buildings.get("timeEnd")));
        if(tempInfo.containsKey("discount"))
        {
            item.setDiscount((Integer) tempInfo.get("discount"));
        }
        _items.add(item);
    }
}
