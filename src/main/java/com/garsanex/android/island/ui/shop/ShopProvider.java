/*
 * Supplies the list of items shown in one shop tab.
 */
package com.garsanex.android.island.ui.shop;

import java.util.ArrayList;

public interface ShopProvider {

    ArrayList<ShopItem> allItems();

}
