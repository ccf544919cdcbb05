/*
 * Notified with view position, map size and offsets when bounds change.
 */
package com.garsanex.android.island.building2;

public interface BoundsListener {
    public void onBoundsChanged(int viewX, int viewY, int mapWidth, int mapHeight, int offsetX, int offsetY);
}
