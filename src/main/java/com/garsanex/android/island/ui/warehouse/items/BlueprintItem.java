/*
 * Inventory entry for a blueprint: activation opens the blueprint window for the name given
 * through setBlueprintName, and the parts count is kept as a ready string.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

public class BlueprintItem extends InventoryItem
{
    String _count;
    String _blueprintName;

    public void activate()
    {
        BlueprintWindow.showWindow(_blueprintName);
    }

    public String getpartsCount()
    {
        return _count;
    }

    public void setPartsCount(String value)
    {
        _count = value;
    }

    public void setBlueprintName(String value)
    {
        _blueprintName = value;
    }
}
