/*
 * Single-method callback that ActionRegistry runs when a quest completes.
 */
package com.garsanex.android.island.dialogs;

public interface Action {
	public void run();
}
