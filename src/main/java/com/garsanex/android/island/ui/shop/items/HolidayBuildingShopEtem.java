/*
 * Building entry that opens the info window straight away, with no in-app check.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.island.ui.InfoWindow;

public class HolidayBuildingShopEtem extends BuildingsShopItem {
    @Override
    public void activate() {
        InfoWindow.show(_name);
    }
}
