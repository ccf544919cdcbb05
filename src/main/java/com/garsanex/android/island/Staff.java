/*
 * Person subclass that passes model -1 when none is given; randomModel picks 0, 3 or 4 with equal
 * odds.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.LogicMap;

public class Staff extends Person {
    public Staff(LogicMap map) {
        super(map,-1);
    }

    public Staff(LogicMap map, int model) {
        super(map,model);
    }

    @Override
    protected int randomModel()
    {
        int id = (int)(Math.random()*3);
        int [] models = new int[] {0,
                3,
                4};
        return models[id];
    }

}
