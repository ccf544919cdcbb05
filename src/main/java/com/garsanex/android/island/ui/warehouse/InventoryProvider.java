/*
 * Contract for one inventory tab's item source, whose allItems list InventoryContent reads and
 * activates by index.
 */
package com.garsanex.android.island.ui.warehouse;

import java.util.ArrayList;

public interface InventoryProvider
{
    public void buildItems();

    public ArrayList<InventoryItem> allItems();
}
