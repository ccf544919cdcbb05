/*
 * Plain holder for a rectangle's four integer edges and a cells array.
 */
package com.garsanex.android.island.building2;

public class GridBounds {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int[] cells;
}
