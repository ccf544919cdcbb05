/*
 * Callback receiver for a map object's touch and for the moment that object is due to be removed.
 */
package com.garsanex.android.island.map;

public interface MapTouchDelegate {
	void onTouch();
	void onShouldBeRemoved();
}
