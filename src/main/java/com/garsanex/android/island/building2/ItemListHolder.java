/*
 * Grid state that also exposes a settable list of item ids.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.services.GridState;

import java.util.ArrayList;

public interface ItemListHolder extends GridState {
    ArrayList<Integer> getItemIds();
    void setItemIds(ArrayList<Integer> itemIds);
}
