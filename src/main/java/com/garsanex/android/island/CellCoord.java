/*
 * Holds a mutable grid cell position as two short coordinates; int inputs are narrowed by cast, so
 * values outside the short range wrap around.
 */
package com.garsanex.android.island;

public class CellCoord {

    public CellCoord(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    //наследует значения второй точки
    public CellCoord(CellCoord pos) {
        this.x = pos.x;
        this.y = pos.y;
    }

    public CellCoord() {
    }

    public void set(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void set(CellCoord pos) {

        this.x = pos.x;
        this.y = pos.y;
    }

    public short x;
    public short y;
}
