/*
 * A variant of TargetPicker whose routes follow the order of items: mode 1 takes a random pair of
 * neighbouring items, mode 0 targets the first item, and mode 2 starts from the last item.
 */
package com.garsanex.android.island.creatures;

import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;

public class SequentialTargetPicker extends TargetPicker {

    public SequentialTargetPicker(IslandMap m, org.cocos2d.m.d p, int aMode, ArrayList<String> aItems, int modelId) {
        super(m, p, aMode, aItems, modelId);
    }

    @Override
    public boolean chooseRoute() {

        // excluded stays empty here, so the first shuffled pair is taken whenever items has at
        // least two entries; with fewer entries there are no pairs and false is returned.
        if (mode == 1) {
            ServiceLocator.getMapController().getCamera().getActors();
            ArrayList<String> excluded = new ArrayList<String>();
            ArrayList<String> pairs = listPairs();
            Collections.shuffle(pairs);
            if (excluded.size() < pairs.size()) {
                for (String pair : pairs) {
                    if (excluded.contains(pair))
                        continue;
                    String[] parts = pair.split(":");
                    fromName = parts[0];
                    toName = parts[1];
                    return true;
                }
                return false;
            }
            else
                return false;
        }
        else if (mode == 0) {
            // Throws on an empty items list, as mode 2 does.
            toName = items.get(0);
            return true;
        }
        else if (mode == 2) {
            fromName = items.get(items.size()-1);
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<String> listPairs() {
        ArrayList<String> pairs = new ArrayList<String>();
        // Example: items [A, B, C] gives A:B and B:C. Item names must not contain ':' because
        // chooseRoute splits on it.
        for (int i = 0; i < items.size()-1; ++i) {
            pairs.add(items.get(i) + ":" + items.get(i+1));
        }
        return pairs;
    }

}
