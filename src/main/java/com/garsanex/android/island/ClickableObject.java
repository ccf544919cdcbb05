/*
 * Restates the hit test and click action of the map package's ClickableObject.
 */
package com.garsanex.android.island;

import org.cocos2d.types.CGPoint;

public interface ClickableObject extends com.garsanex.android.island.map.ClickableObject
{
    public boolean isClicked(CGPoint point);
    public void click();
}
