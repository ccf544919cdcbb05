/*
 * Plain inventory entry that keeps its count locally and, when activated, only opens the resource
 * info window for its resource id.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

public class ResourceItem  extends InventoryItem {
    private long _count;

    @Override
    public void activate() {
       WindowUtils.showResourceInfoWithCount(getResId());
    }

    public long getCount() {
        return _count;
    }

    public void setCount(long count) {
        _count = count;
    }
}
