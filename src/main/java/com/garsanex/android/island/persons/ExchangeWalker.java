/*
 * Defines a beach-wandering map walker that offers one of three kinds of resource trade: give a
 * resource, swap one resource for another, or take a resource. generateResources fills
 * mGiveResource and mNeedResource from the walker's resource list, and its result tells the caller
 * whether a trade could be set up. For swaps it checks the other exchange walkers on the map, so a
 * new swap walker avoids pairs already on offer. genInitialPath places the walker on a beach cell,
 * and onPathEndApproach keeps sending it to new beach cells until no path is found, at which point
 * it flags itself for removal.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Person;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.cocos2d.types.CGPoint;

public class ExchangeWalker extends MapTouchStaff {
    /**
     * Trade kinds held in mType and dispatched on in generateResources.
     */
    public static final int TYPE_GIVE = 0;
    public static final int TYPE_CHANGE = 1;
    public static final int TYPE_TAKE = 2;
    public int mType;
    public String mGiveResource;
    public String mNeedResource;
    protected ArrayList<String> mNecessaryResources;

    public ExchangeWalker(LogicMap map, CGPoint coord, int type, ArrayList<String> necessaryResources, int directionsCount) {
        super(map, coord, true, directionsCount);

        mType = type;
        mNecessaryResources = necessaryResources;

    }

    public ExchangeWalker(LogicMap map, CGPoint coord, int type, ArrayList<String> necessaryResources) {
        super(map, coord, true);

        mType = type;
        mNecessaryResources = necessaryResources;
    }

    public boolean generateResources() {
        if (mType == TYPE_CHANGE) {
            // Every TYPE_CHANGE walker on the map, including this one if it is already registered,
            // contributes its pair as need:give.
            ArrayList<Person> persons = ServiceLocator.getMap().getPersonController().getPersons();
            ArrayList<String> usedResources = new ArrayList<>();

            for (Person person : persons) {
                if (person instanceof ExchangeWalker) {
                    ExchangeWalker exchangeWalker = (ExchangeWalker)person;
                    if (exchangeWalker.mType == ExchangeWalker.TYPE_CHANGE) {
                        usedResources.add(exchangeWalker.mNeedResource + ":" + exchangeWalker.mGiveResource);
                    }
                }
            }

            ArrayList<String> availablePairs = getAllAvailablePair();
            Collections.shuffle(availablePairs);

            // Only runs when some pair may still be free. With 3 resources there are 6 ordered
            // pairs, so once 6 swap walkers exist, false is returned.
            if (usedResources.size() < availablePairs.size()) {
                for (String pair : availablePairs) {
                    if (!usedResources.contains(pair)) {
                        // Pairs are joined with ':', so resource names must not contain a colon
                        // for this split to recover them.
                        String[] resources = pair.split(":");
                        mNeedResource = resources[0];
                        mGiveResource = resources[1];
                        return true;
                    }
                }
            }

            return false;
        }
        else if (mType == TYPE_GIVE) {
            Random rand = new Random();
            // Any listed resource may be given, regardless of the player's stock.
            mGiveResource = mNecessaryResources.get(rand.nextInt(mNecessaryResources.size()));
            return true;
        }
        else if (mType == TYPE_TAKE) {
            // Fails only when the walker has no resources at all, since getAvailableResources
            // falls back to the full list.
            ArrayList<String> availableResources = getAvailableResources();
            if (availableResources.size() == 0)
                return false;

            Random rand = new Random();
            mNeedResource = availableResources.get(rand.nextInt(availableResources.size()));
            return true;
        }

        return false;
    }

    /**
     * Returns every ordered pair of different resources, so A:B and B:A both appear; n distinct
     * resources give n*(n-1) pairs.
     */
    public ArrayList<String> getAllAvailablePair() {
        ArrayList<String> result = new ArrayList<>();

        for (String from : mNecessaryResources) {
            for (String to : mNecessaryResources)
                if (!from.equals(to))
                    result.add(from + ":" + to);
        }

        return result;
    }

    public void onWalkerClick() {

    }

    public void onWalkerRemove() {

    }

    public boolean genInitialPath() {
        CellCoord c = randomBeachNotWaterCoord();
        if (c != null) {
            try {
                RoadPath p = new RoadPath();
                p.addCoord(c);
                setPath(p);

                return true;
            }
            catch (Exception e) {
                return false;
            }

        }

        setShouldBeRemoved(true);
        return false;
    }

    /**
     * Tries up to 100 beach cells for one in region type 2. If none qualifies, the last candidate
     * is returned anyway; the result is null only when randomBeachCoord returns null.
     */
    private CellCoord randomBeachNotWaterCoord() {
        CellCoord c = null;

        for (int i = 0; i < 100; ++i) {
            c = _map.randomBeachCoord(true);
            if (c == null)
                break;
            if (ServiceLocator.getRegions().regionTypeAt(c.x, c.y) == 2)
                break;
        }

        return c;
    }

    @Override
    public void onPathEndApproach() {
        CellCoord c = randomBeachNotWaterCoord();
        // Failing to find a new target cell or a path to it ends the walker's life instead of
        // leaving it idle.
        RoadPath path = c == null ? null : _map.findPathFromCoord((int) _coord.x, (int) _coord.y, c.x, c.y, 5, true);
        if (path != null)
            setPath(path);
        else
            setShouldBeRemoved(true);
    }

    /**
     * Prefers resources the player has none of. When every resource is in stock it returns
     * mNecessaryResources itself, not a copy.
     */
    protected ArrayList<String> getAvailableResources() {
        ArrayList<String> emptyResources = new ArrayList<>();
        for (String resource : mNecessaryResources) {
            long count = ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);
            if (count == 0)
                emptyResources.add(resource);
        }

        if (emptyResources.size() == 0)
            emptyResources = mNecessaryResources;

        return emptyResources;
    }

    /**
     * True when at least one listed resource has a positive count; an empty list gives false.
     */
    public static boolean weHaveNecessaryResources(ArrayList<String> necessaryResources) {
        boolean haveResources = false;
        for (String resource : necessaryResources) {
            long count = ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);
            if (count > 0)
                haveResources = true;
        }

        return haveResources;
    }
}
