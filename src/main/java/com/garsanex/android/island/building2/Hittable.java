/*
 * Objects that can be hit-tested with containsPoint and activated through swimAnimName.
 */
package com.garsanex.android.island.building2;

public interface Hittable {
    void swimAnimName();
    boolean containsPoint(org.cocos2d.m.d p);
}
