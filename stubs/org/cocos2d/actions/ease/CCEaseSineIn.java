// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineIn extends CCEaseAction {
    public static CCEaseSineIn action(CCIntervalAction action) {
        return new CCEaseSineIn(action);
    }

    protected CCEaseSineIn(CCIntervalAction action) {
        super(action);
    }

    @Override
    public CCEaseSineIn copy() {
        return new CCEaseSineIn(other.copy());
    }

    @Override
    protected float ease(float t) {
        return 1 - (float) Math.cos(t * Math.PI / 2);
    }
}
