/*
 * Builds the shop tabs as one provider per tab. Each element of the server shop list becomes a
 * BuildingsShopProvider, except the element at index 4, which becomes a RegionsShopProvider over
 * region data. Resource, honor and taler providers are then added in that order, so tab positions
 * follow this list.
 */
package com.garsanex.android.island.ui.shop;

import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ShopWindow;
import com.garsanex.android.island.ui.shop.providers.BuildingsShopProvider;
import com.garsanex.android.island.ui.shop.providers.HonorShopProvider;
import com.garsanex.android.island.ui.shop.providers.RegionsShopProvider;
import com.garsanex.android.island.ui.shop.providers.ResourceShopProvider;
import com.garsanex.android.island.ui.shop.providers.TalerShopProvider;

import java.util.ArrayList;

public class ShopContent {

    ArrayList<ShopProvider> _providers;

    public ShopContent() {
        ArrayList<Object>       buildingsFromServer = ServiceLocator.getMapObjectInfo().getShop();
        ArrayList<Object>       regionsFromServer = ServiceLocator.getRegions().regionsInfo();

        _providers = new ArrayList<ShopProvider>(ShopWindow.TABS.length);

        for (Object data: buildingsFromServer) {
            ShopProvider provider;
            // Compared by reference, so the element object stored at index 4 selects the regions
            // provider instead of being cast to a list of building names.
            if (data == buildingsFromServer.get(4)) { // the regions tab sits at index 4
                provider = new RegionsShopProvider(regionsFromServer);
                _providers.add(provider);

            }
            else {
                ArrayList<String> buildings = (ArrayList<String>)data;
                provider = new BuildingsShopProvider(buildings);
                _providers.add(provider);
            }
        }

        // Its return value is unused; the call is made before resourcesShop is read.
        StaticInfo.instance();
        ArrayList<Object> data = StaticInfo.resourcesShop();
        ShopProvider provider = new ResourceShopProvider(data);
        _providers.add(provider);

        provider = new HonorShopProvider();
        _providers.add(provider);
        provider = new TalerShopProvider();
        _providers.add(provider);
    }

    /**
     * Number of tabs: the size of the server list plus three.
     */
    int itemsCount() {
        return _providers.size();
    }

    /**
     * idx follows the order in which the constructor added providers; values out of range throw
     * from ArrayList.get.
     */
    public ShopProvider getProvider(int idx) {
        return _providers.get(idx);
    }
}
