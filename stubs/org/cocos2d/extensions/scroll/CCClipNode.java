// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.extensions.scroll;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.types.CGRect;

/** A layer that clips its children to a rectangle when drawn; here the rectangle is data. */
public class CCClipNode extends CCLayer {
    private CGRect clipRect;

    public void setClipRect(CGRect r) {
        clipRect = r;
    }

}
