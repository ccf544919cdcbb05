/*
 * Adds two flags to a board cell: hidden cells refuse touches, and bonus marks spawned bonus
 * tiles.
 */
package com.garsanex.android.island.minigame.match3;

import com.garsanex.android.island.minigame.MiniGameCell;

public class Match3Cell extends MiniGameCell {
	public boolean		mIsHide = false;
	public boolean		mIsBonus = false;
	
	public Match3Cell(int x, int y, String name) {
		super(x, y, name);
	}
}
