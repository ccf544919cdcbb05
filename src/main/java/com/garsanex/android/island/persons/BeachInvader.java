/*
 * Drives a map character that first wanders to random beach cells and then repeatedly walks to a
 * cell just outside a corner of its home building. mPathCount is the state: it counts the paths
 * started from onPathEndApproach, switches to the home walk at ACTIVATION_COUNT, and shows the
 * aggression badge after that. Whenever no destination or path can be found, the character flags
 * itself for removal. setDelegate registers or unregisters it as clickable when the delegate
 * changes.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.Random;

import org.cocos2d.types.CGPoint;

public class BeachInvader extends MapTouchStaff {
    private static final int ACTIVATION_COUNT = 1;
    Building _home;
    private String _badge = "badgeAgression.png";
    private String modelName = "invader_walk";
    private int mPathCount;

    /** ********************************************************************* */
    /** ************************* Constructor ***************************** */
    /** ********************************************************************* */

    public BeachInvader(LogicMap map, Building home) {
        // This constructor starts the character at the home's cell coordinate, while the
        // named-model constructor starts it at the home sprite's position.
        super(map, CGPoint.ccp(home.coord().x, home.coord().y), true);
        _home = home;
        initBeachInvader();
    }


    public BeachInvader(LogicMap map, Building home, String name) {
        super(map, home.getSpr().getPosition(), true);
        _home = home;
        modelName = name;
        initBeachInvader();
    }

    public void setBadgeName(String name) {
        _badge = name;
    }


    public String getBadgeName() {
        return _badge;
    }


    /** ********************************************************************* */
    /** ************************ initBeachInvader ************************* */
    /** ********************************************************************* */
    private void initBeachInvader() {
        mPathCount = 0;
        // The starting path is a single-cell route to a random beach cell, and mPathCount stays 0.
        CellCoord location = randomBeachNotWaterCoord();
        if (location != null) {
            RoadPath pathBeach = new RoadPath();
            pathBeach.addCoord(location);
            setPath(pathBeach);
        } else {
            setShouldBeRemoved(true);
        }
    }


    /** ********************************************************************* */
    /** ********************* randomBeachNotWaterCoord ******************** */
    /** ********************************************************************* */
    private CellCoord randomBeachNotWaterCoord() {
        CellCoord randomCoord = null;
        // Up to 100 draws are tried. If none matches, the last candidate is returned anyway, so
        // the result is null only when randomBeachCoord itself returns null.
        for (int i = 0; i < 100; i++) {
            randomCoord = _map.randomBeachCoord(true);
            if (randomCoord == null)
                break;
            // region type 2 is not water
            if (ServiceLocator.getRegions().regionTypeAt(randomCoord.x, randomCoord.y) == 2) {
                return randomCoord;
            }
        }
        return randomCoord;
    }


    /** ********************************************************************* */
    /** ***************************** pathToTarget ************************** */
    /** ********************************************************************* */
    private RoadPath pathToTarget() {
        int homeSize = _home.size();

        // pick a random corner next to the home building
        int side = (int) (4 * Math.random());

        int minX = 0, minY = 0;
        switch (side) {
            case 0:
                break;
            case 1:
                minY = homeSize + 1;
                break;
            case 2:
                minX= homeSize + 1;
                minY = homeSize + 1;
                break;
            case 3:
                minX= homeSize + 1;
                minY = 0;
                break;
        }

        int x = _home.coord().x - 1 + minX;
        int y = _home.coord().y - 1 + minY;

        return _map.findPathFromCoord((int) _coord.x, (int) _coord.y, x, y, 5, true);
    }


    /** ********************************************************************* */
    /** *************************** modelWalkName ************************* */
    /** ********************************************************************* */
    @Override
    protected String modelWalkName() {
        return modelName;
    }

    private void playSound() {
        Random random = new Random();
        int rnd = random.nextInt(3);
        int[] listSound = {R.raw.invader_1, R.raw.invader_2, R.raw.invader_3};

        SoundSystem.playSound(listSound[rnd]);
    }

    @Override
    public void onPathEndApproach() {
        RoadPath path = null;
        // Trace from 0: the first path end wanders to the beach (count becomes 1), and the next
        // walks to the home (count 2). From then on the count is clamped to 2 before it is
        // incremented, so it cycles between 2 and 3 without growing, and the badge is set once.
        if (mPathCount == ACTIVATION_COUNT) {
            path = pathToTarget();
        } else if (mPathCount > ACTIVATION_COUNT) {
            mPathCount = ACTIVATION_COUNT + 1;
            path = pathToTarget();
            if (mBadge == null) {
                setBadge(_badge);
            }
        } else {
            CellCoord coord = randomBeachNotWaterCoord();
            // A missing beach cell yields no path, and the character is then removed below.
            path = coord == null ? null : _map.findPathFromCoord((int) _coord.x, (int) _coord.y, coord.x, coord.y, 5, true);
        }

        if (path != null) {
            setPath(path);
            mPathCount += 1;
        } else {
            setShouldBeRemoved(true);
        }
    }


    /**
     * Setting the count to ACTIVATION_COUNT or more skips the beach wandering at the next path
     * end.
     */
    public void setPathCount(int count) {
        mPathCount = count;
    }

    @Override
    public void setDelegate(MapTouchDelegate delegate) {
        // Registration depends on whether a delegate existed before the call. It is added only on
        // a null to non-null change and removed only on the reverse, so replacing one delegate
        // with another never adds the object twice.
        boolean wasntDelegate = false;
        if (mDelegate == null) {
            wasntDelegate = true;
        }

        super.setDelegate(delegate);

        if (delegate == null && !wasntDelegate) {
            _map.getGraphicsMap().removeClickableObject(this);
        } else if (delegate != null && wasntDelegate) {
            _map.getGraphicsMap().addClickableObject(this, true);
        }
    }
}
