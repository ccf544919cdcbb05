package com.garsanex.android.island.map;

/**
 * Receives the map size, the side sizes and the location sizes as ints.
 */
public interface PositionController
{
	void setBordersAndLocations( int w, int h, int sideWidth, int sideHeight, int locationWidth, int locationHeight );
}
