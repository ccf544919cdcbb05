/*
 * A wandering creature that first chooses named endpoints from items according to mode, then walks
 * between free map cells. chooseRoute fills fromName, toName or both; in mode 1 it avoids from:to
 * pairs already held by other mode-1 pickers among the camera's actors, which it reads through
 * their public fields. applyRoute gives the first one-point path, and each onArrived plans onward
 * to another free cell or sets waiting. unvisitedItems and anyVisited consult the user's visit
 * counts.
 */
package com.garsanex.android.island.creatures;

import com.garsanex.android.island.PersonActor;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class TargetPicker extends BubbleCreature {
    protected ArrayList<String> items;
    /**
     * Mode 0 sets only toName, mode 1 sets both names from a pair, and mode 2 sets only fromName;
     * any other value makes chooseRoute return false.
     */
    public int mode;
    public String fromName;
    public String toName;

    public TargetPicker(IslandMap m, org.cocos2d.m.d p, int aMode, ArrayList<String> aItems) {
        super(m, p, true);
        mode = aMode;
        items = aItems;
    }

    public TargetPicker(IslandMap m, org.cocos2d.m.d p, int aMode, ArrayList<String> aItems, int modelId) {
        super(m, p, true, modelId);
        mode = aMode;
        items = aItems;
    }

    public boolean chooseRoute() {

        if (mode == 1) {
            // Every mode-1 picker with both names set adds its from:to key once, including this
            // picker if it already holds a route.
            ArrayList<PersonActor> sprites = ServiceLocator.getMapController().getCamera().getActors();
            ArrayList<String> excluded = new ArrayList<String>();
            for (PersonActor pa : sprites) {
                if (pa instanceof TargetPicker) {
                    TargetPicker tp = (TargetPicker)pa;
                    String taken = tp.fromName + ":" + tp.toName;
                    if (tp.mode == 1 && tp.fromName != null && tp.toName != null && !excluded.contains(taken)) {
                        excluded.add(taken);
                    }
                }
            }
            ArrayList<String> pairs = listPairs();
            Collections.shuffle(pairs);
            // Example: items [A, B, C] give 6 ordered pairs; if A:B and B:C are taken, one of the
            // other 4 is picked at random. When every pair is taken, false is returned.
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
            Random gen = new Random();
            // nextInt throws when items is empty.
            toName = items.get(gen.nextInt(items.size()));
            return true;
        }
        else if (mode == 2) {
            // Returns false only when items itself is empty, because unvisitedItems falls back to
            // the full list.
            ArrayList<String> filtered = unvisitedItems();
            if (filtered.size() == 0)
                return false;
            Random gen = new Random();
            int i = gen.nextInt(filtered.size());
            fromName = filtered.get(i);
            return true;
        }
        return false;
    }

    public ArrayList<String> listPairs() {
        ArrayList<String> pairs = new ArrayList<String>();
        // Builds every ordered pair of unequal names, so [A, B] gives A:B and B:A. A name listed
        // twice produces repeated pairs, for example [A, B, A] yields B:A twice.
        for (String from : items) {
            for (String to : items) {
                if (!from.equals(to))
                    pairs.add(from + ":" + to);
            }
        }
        return pairs;
    }

    /**
     * Returns true only after setPath accepts a one-point path to a free cell. A missing cell sets
     * waiting, while an exception from setPath just returns false.
     */
    public boolean applyRoute() {
        TileSelection path;

        ShortPoint dest = pickStartPoint();
        if (dest != null) {
            try {
                path = new TileSelection();
                path.addPoint(dest);
                setPath(path);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        else {
            setWaiting(true);
        }
        return false;
    }

    /**
     * Calls findFreeCell up to 100 times, stopping early on grid type 2 and otherwise keeping the
     * last cell found; null only when the first call finds nothing.
     */
    private ShortPoint pickStartPoint() {
        ShortPoint dest = null;
        for (int i = 0; i < 100; ++i) {
            ShortPoint cell = map.findFreeCell(true);
            if (cell == null)
                break;
            dest = cell;
            if (ServiceLocator.getGridState().getCellType(dest.x, dest.y) == 2)
                break;
        }
        return dest;
    }

    public void reset() {
    }

    @Override
    public void onArrived() {
        ShortPoint dest = pickStartPoint();
        TileSelection path = dest == null ? null : map.findPathWithFlag((int) position.a, (int) position.b, dest.x, dest.y, 5, true);
        if (path != null)
            setPath(path);
        else
            setWaiting(true);
    }

    public static boolean anyVisited(ArrayList<String> items) {
        boolean any = false;
        for (String item : items) {
            // Keeps looping after the first hit; returns false for an empty list.
            any |= (ServiceLocator.getUserProfile().getVisitStats().getVisitCount(item) > 0 ? true : false);
        }
        return any;
    }

    protected ArrayList<String> unvisitedItems() {
        // Prioritize unvisited
        ArrayList<String> filtered = new ArrayList<String>();
        for (String item : items) {
            long times = ServiceLocator.getUserProfile().getVisitStats().getVisitCount(item);
            if (times == 0)
                filtered.add(item);
        }
        // When every item is visited or items is empty, the items list itself is returned, not a
        // copy, so callers must not modify the result.
        if (filtered.size() == 0)
            filtered = items;
        return filtered;
    }
}
