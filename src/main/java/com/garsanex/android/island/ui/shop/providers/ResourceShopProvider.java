/*
 * Builds resource-shop items from StaticInfo.resourcesShop and skips entries whose content pack
 * the profile lacks. For each entry it fills the prices, count, caption and icon, and allItems
 * returns the list as built.
 */
package com.garsanex.android.island.ui.shop.providers;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.shop.ShopItem;
import com.garsanex.android.island.ui.shop.ShopProvider;
import com.garsanex.android.island.ui.shop.items.ResourceShopItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceShopProvider implements ShopProvider {

    private ArrayList<ShopItem> _items;

    public ResourceShopProvider(ArrayList<Object> shopArray)
    {
        // shopArray only sets the initial capacity. The items themselves come from static data.
        _items = new ArrayList<>(shopArray.size());
        buildItems();
    }

    @Override
    public ArrayList<ShopItem> allItems() {
        return _items;
    }

    private void buildItems()
    {
        for(HashMap<String, String> resShopArr : (ArrayList<HashMap>) (ArrayList) StaticInfo.resourcesShop())
        {
            String pack = resShopArr.get("pack");
            if(pack!=null && !ServiceLocator.getProfileState().contentManager().containsPack(pack))
            {
                continue;
            }
            ResourceShopItem item = new ResourceShopItem();

            item.setName(resShopArr.get("name"));

            int money1 = 0;
            int money2=0;
            // The entry only needs a money1 key. The price itself is looked up from StaticInfo by
            // resource name, while money2 is parsed from the entry's text.
            if((resShopArr.containsKey("money1")))
                money1 = StaticInfo.getResourceMoney1Cost(item.getName());
            if((resShopArr.containsKey("money2")))
                money2 = Integer.parseInt(resShopArr.get("money2"));

            int priceMask =	(money1 > 0 ? 1 : 0) |
                    (money2 > 0 ? 2 : 0);


            // count is required: parseInt throws NumberFormatException on a null or non-numeric
            // value.
            int count = Integer.parseInt(resShopArr.get("count"));

            // The resource manager yields a string id, which the next line turns into the display
            // text.
            String caption = ServiceLocator.getProfileState().getResourceManager().resourceNameId(item.getName());
            caption = Game.getStringById(caption);

            item.setPriceMask(priceMask);
            item.setMoney1(money1);
            item.setMoney2(money2);
            item.setCaption(caption);
            item.setCount(count);
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(item.getName()));

            _items.add(item);
        }
    }
}
