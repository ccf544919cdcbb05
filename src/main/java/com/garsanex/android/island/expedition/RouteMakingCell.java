/*
 * Models one tile of the route puzzle grid: its column and row, a shape type, and four opening
 * flags indexed left, up, right, down. setType fills those flags for the shape's base orientation,
 * and turning rotates them a quarter turn while counting turns. As long as setType is not called
 * after turning, the turn count modulo 4 gives the current orientation. The route and shadow flags
 * are plain state that the minigame reads and writes.
 */
package com.garsanex.android.island.expedition;

public class RouteMakingCell {
    private int mX;
    private int mY;
    private int mType;
    private boolean mIsInRoute;
    private boolean mIsTurning;
    private boolean mShadow;

    private int degrees = 0;
    public static final int CELL_DIRECTION_COUNT = 4;
    /**
     * Opening flags, 1 for open and 0 for closed, indexed by the CELL_DIRECTION constants. The
     * constructor replaces this array with a zero-filled one before setType runs.
     */
    private Integer[] mDirections = new Integer[CELL_DIRECTION_COUNT];

    private int mTurnsCount;
    public static final int CELL_DIRECTION_LEFT = 0;
    public static final int CELL_DIRECTION_UP = 1;
    public static final int CELL_DIRECTION_RIGHT = 2;
    public static final int CELL_DIRECTION_DOWN = 3;

    public static final int CELL_TYPE_NONE = 0;
    public static final int CELL_TYPE_STRAIGHT = 1;
    public static final int CELL_TYPE_KNEE = 2;
    public static final int CELL_TYPE_FORK = 3;
    public static final int CELL_TYPE_CROSS = 4;

    /**
     * mType is assigned directly before setType runs, so a type above 4 is kept even though
     * setType then closes every opening.
     */
    public RouteMakingCell(int x, int y, int type) {
        mX = x;
        mY = y;
        mType = type;
        mDirections = new Integer[]{0, 0, 0, 0};
        setType(type);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public boolean getIsInRoute() {
        return mIsInRoute;
    }

    public void setIsInRoute(boolean isInRoute) {
        mIsInRoute = isInRoute;
    }

    /**
     * Raises the type by one, so NONE becomes STRAIGHT, STRAIGHT becomes KNEE, and so on; past CROSS
     * the type stays 4 but the openings are all cleared by setType.
     */
    public void incType() {
        setType(mType + 1);
    }

    public int getType() {
        return mType;
    }

    /**
     * Resets the openings to the base orientation: STRAIGHT is left and right, KNEE is left and
     * down, FORK is left, right and down, and CROSS is all four. Any other value closes them all,
     * and a value above 4 leaves mType unchanged. The turn count is not reset.
     */
    public void setType(int type) {
        if (type <= 4) {
            mType = type;
        }
        switch (type) {
            case 1:
                mDirections[CELL_DIRECTION_LEFT] = 1;
                mDirections[CELL_DIRECTION_UP] = 0;
                mDirections[CELL_DIRECTION_RIGHT] = 1;
                mDirections[CELL_DIRECTION_DOWN] = 0;
                break;
            case 2:
                mDirections[CELL_DIRECTION_LEFT] = 1;
                mDirections[CELL_DIRECTION_UP] = 0;
                mDirections[CELL_DIRECTION_RIGHT] = 0;
                mDirections[CELL_DIRECTION_DOWN] = 1;
                break;
            case 3:
                mDirections[CELL_DIRECTION_LEFT] = 1;
                mDirections[CELL_DIRECTION_UP] = 0;
                mDirections[CELL_DIRECTION_RIGHT] = 1;
                mDirections[CELL_DIRECTION_DOWN] = 1;
                break;
            case 4:
                mDirections[CELL_DIRECTION_LEFT] = 1;
                mDirections[CELL_DIRECTION_UP] = 1;
                mDirections[CELL_DIRECTION_RIGHT] = 1;
                mDirections[CELL_DIRECTION_DOWN] = 1;
                break;
            default:
                mDirections[CELL_DIRECTION_LEFT] = 0;
                mDirections[CELL_DIRECTION_UP] = 0;
                mDirections[CELL_DIRECTION_RIGHT] = 0;
                mDirections[CELL_DIRECTION_DOWN] = 0;
                break;
        }
    }

    public String description(){
        String direction = mDirections[CELL_DIRECTION_LEFT] +","+mDirections[CELL_DIRECTION_UP]+","+mDirections[CELL_DIRECTION_RIGHT]+","+mDirections[CELL_DIRECTION_DOWN];
        return "Type:"+String.valueOf(mType)+" IsInRoute:"+String.valueOf(mIsInRoute)+" Direction:"+direction+" X:"+mX+"; Y:"+mY;
    }

    /**
     * Returns the cell's own array, so later rotations show through it and any write changes the
     * cell.
     */
    public Integer[] directions() {
        return mDirections;
    }

    public int getDegrees() {
        return degrees;
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
    }

    /**
     * Shifts each flag to the next index and wraps the last one to the front, so left moves to up,
     * up to right, right to down and down to left. Example: a KNEE [1,0,0,1] becomes [1,1,0,0],
     * open left and up. Turning also clears the route flag.
     */
    public void turning() {
        Integer tmpDirection = mDirections[CELL_DIRECTION_COUNT - 1];
        for (int i = CELL_DIRECTION_COUNT - 1;i > 0;i--) {
            mDirections[i] = mDirections[i-1];
        }
        mDirections[CELL_DIRECTION_LEFT] = tmpDirection;
        ++mTurnsCount;

        mIsInRoute = false;
    }

    public int getTurnCount() {
        return mTurnsCount;
    }

    public boolean ismShadow() {
        return mShadow;
    }

    public void setShadow(boolean shadow) {
        this.mShadow = shadow;
    }
}
