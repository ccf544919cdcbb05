/*
 * Holds a grid cell's coordinates, item id, free flag and optional bonus; clean() empties the cell
 * by blanking the id, setting it free and dropping the bonus.
 */
package com.garsanex.android.island.minigame;

public class MiniGameCell {
    public  int mX;
    public int mY;
    public String mID;
    public boolean isFree;
    public MiniGameCellBonus mBonus;

    public MiniGameCell(int x, int y, String ID) {
        mX = x;
        mY = y;
        mID = ID;
        // A new cell always starts occupied, not free.
        isFree = false;
    }

    public void clean() {
        mID = "";
        isFree = true;
        mBonus = null;
    }

    public String desc() {
        return "(" + mX + ";" + mY + ")";
    }

    public String fullDesc() { return "(" + mX + ";" + mY + ") " + "id = " + mID  + " bonus=" + mBonus; }
}
