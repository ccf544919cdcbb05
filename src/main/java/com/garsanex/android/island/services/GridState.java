/*
 * Declares read and edit access to a grid of cells: rows and columns, x and y bounds, width,
 * height and depth. Cells are addressed either by flat index or by row and column, and can be
 * cleared, set and selected.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.building2.GridBounds;

import java.util.ArrayList;

public interface GridState {

    boolean isFull();
    boolean isEmpty();
    ArrayList<Object> getRow(int i);

    int getRows();

    int getColumns();

    int getMinX();

    int getMaxX();

    int getMinY();

    int getMaxY();

    int getCellValue(int index);

    ArrayList<Object> getNeighbors();

    int getCellIndex(int row, int col);

    boolean isCellEmpty(int index);

    boolean isCellFull(int index);
    boolean isSameCell(int row, int col);

    int getDepth();

    public ArrayList<Object> getCells();
    public GridBounds getGridInfo();

    int getHeight();

    public char getCellChar(int row, int col);

    int getWidth();

    void clearGrid();

    void setCell(int index, boolean flag);

    void selectCell(int row, int col);
}
