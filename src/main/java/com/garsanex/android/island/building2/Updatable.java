/*
 * Three hooks: a timed step, a frame callback and a reset.
 */
package com.garsanex.android.island.building2;

public interface Updatable {
    void update2(float dt);
    void updateFrame();
    void onReset();
}
