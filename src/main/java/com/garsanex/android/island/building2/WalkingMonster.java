/*
 * A BubbleCreature that starts at a building's map position, not idle, and picks its walk
 * animation by its creature type.
 */
package com.garsanex.android.island.building2;

public class WalkingMonster extends BubbleCreature {
    public WalkingMonster(IslandMap islandController, Building building, int type) {
        // Uses the three-argument constructor, so the layer is -1.
        super(islandController, org.cocos2d.m.d.c(building.getMapPosition().a, building.getMapPosition().b), false);
        this.creatureType = type;
    }

    @Override
    protected String walkAnimName() {
        String result;
        // Types 9 to 13 get their own animation names, e.g. 11 gives "zombie_walk"; any other
        // type, such as 8 or 14, uses the inherited name.
        switch (creatureType) {
            case 9:
                result = "drakula_walk";
                break;
            case 10:
                result = "ghost_walk";
                break;
            case 11:
                result = "zombie_walk";
                break;
            case 12:
                result = "turkey_walk";
                break;
            case 13:
                result = "snowman_walk";
                break;
            default:
                result = super.walkAnimName();
                break;
        }
        return result;
    }

    public int getMonsterType() {
        return creatureType;
    }

    @Override
    public boolean findNewPath() {
        return super.findNewPath();
    }

}
