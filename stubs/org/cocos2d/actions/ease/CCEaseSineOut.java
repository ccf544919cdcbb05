// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineOut extends CCEaseAction {
    public static CCEaseSineOut action(CCIntervalAction action) {
        return new CCEaseSineOut(action);
    }

    protected CCEaseSineOut(CCIntervalAction action) {
        super(action);
    }

    @Override
    public CCEaseSineOut copy() {
        return new CCEaseSineOut(other.copy());
    }

    @Override
    protected float ease(float t) {
        return (float) Math.sin(t * Math.PI / 2);
    }
}
