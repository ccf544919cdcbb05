/*
 * Tourist is a Staff walker whose next move is decided each time it reaches the end of a path. A
 * goHome request sends it along a path to its home point, and arriving there marks it for removal.
 * A tourist on the beach keeps walking to random beach cells, and any other tourist falls back to
 * the Staff behaviour. Its look is drawn from four model numbers.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.LogicMap;

import org.cocos2d.types.CGPoint;

public class Tourist extends Staff
{
    protected boolean _needGoHome;
    protected boolean _isGoingHome;
    protected CGPoint _homePoint;
    protected boolean _onBeach;

    private static int[] models={1,2,7,8};

    //TODO: обьединить генерацию моделей для всех стейфов
    @Override
    protected int randomModel(){
        // Math.random is in [0, 1), so the index is 0 to 3.
        int number = (int)(Math.random()*models.length);
        return models[number];
    }


    public Tourist( LogicMap map, CGPoint home, boolean onBeach,int model )
    {
    	super(map,model);
        _homePoint = home;    
        _needGoHome = false;
        _isGoingHome = false;
        _onBeach = onBeach;
    }
    
    public void goHome()
    {
        // Only a flag: the current path is finished first, and the turn home happens at the next
        // onPathEndApproach.
        _needGoHome = true;
    }

    public boolean isOnBeach()
    {
        return _onBeach;
    }

    @Override
    public void onPathEndApproach()
    {
        if (_needGoHome) {
            _needGoHome = false;
            _isGoingHome = true;
            RoadPath path = findPathTo(_homePoint);
            // With no route home the tourist is removed at once, and so it is never left waiting.
            if (path == null) {
                this.setShouldBeRemoved(true);
            } else {
                this.setPath(path);
            }
        } else if (_isGoingHome) {
            this.setShouldBeRemoved(true);
        } else if (_onBeach) {
            CellCoord beachCoord = _map.randomBeachCoord();
            // With no beach cell available, no path is set and the tourist is not removed.
            if (beachCoord != null) {
                RoadPath path = _map.findPathFromCoord((int)_coord.x, (int)_coord.y, beachCoord.x, beachCoord.y, 4);
                if (path != null) {
                    this.setPath(path);
                } else {
                    this.setShouldBeRemoved(true);
                }
            }
        } else {
            super.onPathEndApproach();
        }
    }
}
