/*
 * A badge-capable walker that starts on a given building's cell and chooses its walk animation by
 * model number. Models 9 to 13 have their own walk names, and any other number uses the inherited
 * choice.
 */
package com.garsanex.android.island.map;

import org.cocos2d.types.CGPoint;

public class MapVisitor extends MapTouchStaff {

    public MapVisitor(LogicMap map, Building building, int model){
    	super(map, CGPoint.ccp(building.coord().x, building.coord().y),false);

        // The constructor chain passes model -1 to the base, and the real model is assigned only
        // after that returns.
        _model = model;
    }

    @Override
    protected String modelWalkName(){
        switch (_model){
            case 9:
                return "drakula_walk";

            case 10:
                return "ghost_walk";

            case 11:
                return "zombie_walk";

            case 12:
                return "turkey_walk";

            case 13:
                return "snowman_walk";

            default:
                return super.modelWalkName();
        }
    }

    public int model(){
        return _model;
    }

    @Override
    public boolean setRandomRoadPath(){
        return super.setRandomRoadPath();
    }
}
