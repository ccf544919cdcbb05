/*
 * Callbacks for a creature arriving somewhere and leaving again.
 */
package com.garsanex.android.island.building2;

public interface ArrivalListener {
    public void onArrive();
    public void onLeave();
}
