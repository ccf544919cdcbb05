// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

/** The root of a tree the director runs. */
public class CCScene extends CCNode {
    public static CCScene node() {
        return new CCScene();
    }

    protected CCScene() {
        setContentSize(CCDirector.sharedDirector().winSize());
        anchorPoint_.set(0.5f, 0.5f);
        relativeAnchorPoint_ = false;
    }
}
