package com.garsanex.android.island.building2;

/**
 * Receives the new bounds after they change.
 */
public interface BoundsListener {
    public void onBoundsChanged(int i, int i2, int i0, int i1, int width, int newHeight);
}
