/*
 * A PersonActor whose default model id is drawn uniformly from 0, 3 and 4 on every call to
 * defaultModelId.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.IslandMap;

public class RandomTypeTask extends PersonActor {

    public RandomTypeTask(IslandMap map) {
        super(map, -1);
    }
    public RandomTypeTask(IslandMap map, int id) {
        super(map,id);
    }

    @Override
    protected int defaultModelId() {
        int[] array = {0,3,4};
        int index = (int) (Math.random() * array.length);
        return array[index];
    }

}
