/*
 * Carries the screen size before and after a resize so listeners can compare the two; the
 * constructor replaces both zero defaults.
 */
package com.garsanex.android.island.util;

import org.cocos2d.types.CGSize;

public class OrientationConfig {
    CGSize beforeSize = CGSize.getZero();
    CGSize newSize = CGSize.getZero();

    public OrientationConfig(CGSize beforeSize, CGSize newSize) {
        this.beforeSize = beforeSize;
        this.newSize = newSize;
    }

    public CGSize getBeforeSize() {
        return beforeSize;
    }

    public CGSize getNewSize() {
        return newSize;
    }
}
