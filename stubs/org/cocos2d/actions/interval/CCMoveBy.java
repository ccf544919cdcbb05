// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCMoveTo {
    private final CGPoint by;

    public static CCMoveBy action(float d, CGPoint p) {
        return new CCMoveBy(d, p);
    }

    protected CCMoveBy(float d, CGPoint p) {
        super(d, null);
        by = CGPoint.make(p.x, p.y);
    }

    @Override
    public CCMoveBy copy() {
        return new CCMoveBy(duration, by);
    }

    @Override
    public CCMoveBy reverse() {
        return new CCMoveBy(duration, CGPoint.make(-by.x, -by.y));
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        delta = CGPoint.make(by.x, by.y);
    }
}
