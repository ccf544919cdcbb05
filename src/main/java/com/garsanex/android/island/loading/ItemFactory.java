/*
 * Builds an IslandMap for a map touch layer, with or without undo support.
 */
package com.garsanex.android.island.loading;

import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.building2.IslandMap;

public interface ItemFactory {
    IslandMap toIslandMap(MapTouchLayer mapLayer, boolean withUndo);
}
