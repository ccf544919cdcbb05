/*
 * Lifecycle for secondary map objects: a per-frame update given the elapsed time, a
 * once-per-second tick, and a reset.
 */
package com.garsanex.android.island.map;

public interface MapSecondaryObject
{
    void update(float dt);
    void updatePerSecond();
    void reset();
}
