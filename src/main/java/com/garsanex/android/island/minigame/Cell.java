/*
 * Holds one minigame grid cell's row, column, kind and optional bonus; clear() blanks it in place
 * and marks it cleared.
 */
package com.garsanex.android.island.minigame;

public class Cell {
    public CellBonus bonus;
    public int row;
    public int column;
    public String kind;
    public boolean cleared;

    public Cell(int row, int column, String kind) {
        this.row = row;
        this.column = column;
        this.kind = kind;
        this.cleared = false;
    }

    public void clear() {
        kind = "";
        cleared = true;
        bonus = null;
    }
}
