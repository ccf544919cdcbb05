/*
 * Adds a touch-blocking flag and a spawned flag, set for bonus items refilled at the top row.
 */
package com.garsanex.android.island.match3;

import com.garsanex.android.island.minigame.Cell;

public class BoardCell extends Cell {
    public boolean blocked = false;
    public boolean spawned = false;

    public BoardCell(int row, int col, String kind) {
        super(row, col, kind);
    }

}
