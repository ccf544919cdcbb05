/*
 * Builds the honor-shop item list from StaticInfo's honor-shop entries, in the order they appear
 * there. buildItems skips entries whose pack the profile lacks and sends each entry, by its type
 * string, to one of three builders. Each builder creates an HonorShopItem, computes a price mask
 * and appends it to the shared _items list. Building entries also read map-object info for icon,
 * size, level and discount, and check whether the building can be placed. The list is built once
 * in the constructor and allItems returns that same instance.
 */
package com.garsanex.android.island.ui.shop.providers;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.shop.ShopItem;
import com.garsanex.android.island.ui.shop.ShopProvider;
import com.garsanex.android.island.ui.shop.items.HonorShopItem;

import java.util.ArrayList;
import java.util.HashMap;

public class HonorShopProvider implements ShopProvider
{
    private ArrayList<ShopItem> _items;

    //////////////////////////////////////////////////////////////////////
    //   Public
    //////////////////////////////////////////////////////////////////////

    public HonorShopProvider()
    {
        _items = new ArrayList<ShopItem>();
        buildItems();
    }

    //////////////////////////////////////////////////////////////////////
    //   ShopProvider Interface
    //////////////////////////////////////////////////////////////////////

    @Override
    public ArrayList<ShopItem> allItems() {
        return _items;
    }

    //////////////////////////////////////////////////////////////////////
    //   Private
    //////////////////////////////////////////////////////////////////////

    private void buildItems()
    {
        // The double cast only relabels the element type. Each entry is a raw map read by key.
        ArrayList<HashMap> honorShop = (ArrayList<HashMap>) (ArrayList) StaticInfo.instance().getHonorShop();
        for (HashMap map : honorShop)
        {
            String pack = (String) map.get("pack");

            // type is read before the pack check, but it must be non-null for any entry that
            // passes, because equals is called on it.
            String type = (String) map.get("type");
            if(pack!=null && !ServiceLocator.getProfileState().contentManager().containsPack(pack))
            {
                continue;
            }
            // The type strings are distinct, so at most one builder runs per entry. Entries of any
            // other type produce no item.
            if (type.equals("resource") || type.equals("inventory"))
            {
                buildResourceItem(map);
            }

            if (type.equals("building"))
            {
                buildBuildingItem(map);
            }
            if (type.equals("cert"))
            {
                buildCertItem(map);
            }
        }
    }

    /**
     * Handles resource and inventory entries. The caption comes from the string id
     * resource_<name>, the icon from the resource manager's large icon for that name, and the
     * prices are used as given, with no economy bonus.
     */
    private void buildResourceItem(HashMap<String, Object> map)
    {
        HonorShopItem item = new HonorShopItem();

        int money1 = AndroidHelpers.getIntValue(map.get("money1"));
        int money2 = AndroidHelpers.getIntValue(map.get("money2"));

        ArrayList resources = (ArrayList) map.get("resources");

        int priceMask =	(money1 > 0 ? 1 : 0) |
                (money2 > 0 ? 2 : 0);

        // A non-empty resources list sets both bits, whatever the money prices are. For example,
        // money1 = 0 and money2 = 0 with one resource still give a mask of 3.
        if (resources != null && resources.size() > 0) priceMask |= 3;

        String name = String.valueOf(map.get("name"));
        String caption = Game.getStringById("resource_" + name);

        item.setName(name);
        item.setCount(AndroidHelpers.getIntValue(map.get("count")));
        item.setCaption(caption);
        item.setPriceMask(priceMask);
        item.setMoney1(money1);
        item.setMoney2(money2);
        item.setResources(resources);
        item.setType(String.valueOf(map.get("type")));
        item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(item.getName()));

        _items.add(item);
    }

    /**
     * Same steps as buildResourceItem, except for the caption fallback and an icon taken from
     * certIcon.
     */
    private void buildCertItem(HashMap<String, Object> map)
    {
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        HonorShopItem item = new HonorShopItem();

        int money1 = AndroidHelpers.getIntValue(map.get("money1"));
        int money2 = AndroidHelpers.getIntValue(map.get("money2"));

        ArrayList resources = (ArrayList) map.get("resources");

        int priceMask =	(money1 > 0 ? 1 : 0) |
                (money2 > 0 ? 2 : 0);

        if (resources != null && resources.size() > 0) priceMask |= 3;

        String name = String.valueOf(map.get("name"));
        String caption = Game.getStringById("resource_" + name);
        // If the looked-up caption still contains the resource_ prefix, it is replaced by the
        // certTitle string.
        if (caption.contains("resource_")) caption = Game.getStringById("certTitle");

        item.setName(name);
        item.setCount(AndroidHelpers.getIntValue(map.get("count")));
        item.setCaption(caption);
        item.setPriceMask(priceMask);
        item.setMoney1(money1);
        item.setMoney2(money2);
        item.setResources(resources);
        item.setType(String.valueOf(map.get("type")));
        item.setIcon(resourceManager.certIcon(name));

        _items.add(item);
    }

    /**
     * Building entries take their price and resources from the honor entry, and their icon, size,
     * level and discount from the building's map-object info.
     */
    private void buildBuildingItem(HashMap<String, Object> map)
    {
        String name = String.valueOf(map.get("name"));
        // info must return a map for this name. The size read below is unboxed with no fallback.
        HashMap<String, Object> tempInfo = ServiceLocator.getMapObjectInfo().info(name);

        String icon = (String) tempInfo.get("icon");
        String caption = Game.getStringById(name);

        int money1 = AndroidHelpers.getIntValue(map.get("money1"));
        int money2 = AndroidHelpers.getIntValue(map.get("money2"));

        ArrayList resources = (ArrayList) map.get("resources");

        int priceMask =	(money1 > 0 ? 1 : 0) |
                (money2 > 0 ? 2 : 0);
        if (resources != null && resources.size() > 0) priceMask |= 3;

        // Honor-shop buildings are never marked as checked.
        boolean isCheck = false;
        // next checking building may be added to map
        boolean isLocked = !ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName(name);
        // The second check runs only when the level check passes, so either failure locks the
        // item.
        if (!isLocked) isLocked = !ServiceLocator.getMap().getController().canConstructBuildingOnNextBuildingByName(name);

        int size = (Integer)tempInfo.get("size");

        int level = AndroidHelpers.getIntValue(tempInfo.get("level"));

        HonorShopItem item = new HonorShopItem();

        item.setName(name);
        item.setIcon(icon);
        item.setCaption(caption);
        item.setMoney1(money1);
        item.setMoney2(money2);
        item.setResources(resources);
        item.setFriends(0);
        item.setPriceMask(priceMask);
        item.setChecked(isCheck);
        item.setLocked(isLocked);
        item.setSize(size);
        item.setLevel(level);
        item.setType(String.valueOf(map.get("type")));
        // The discount is read from the map-object info, not from the honor-shop entry.
        if(tempInfo.containsKey("discount"))
        {
            item.setDiscount((Integer) tempInfo.get("discount"));
        }
        _items.add(item);
    }
}
