/*
 * Contract for map items that can be hit-tested against a touch point and then activated.
 */
package com.garsanex.android.island.map;

import org.cocos2d.types.CGPoint;

public interface ClickableObject
{
    boolean isClicked(CGPoint pt);
    void click();
}
