// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialIn extends CCEaseAction {
    public static CCEaseExponentialIn action(CCIntervalAction action) {
        return new CCEaseExponentialIn(action);
    }

    protected CCEaseExponentialIn(CCIntervalAction action) {
        super(action);
    }

    @Override
    public CCEaseExponentialIn copy() {
        return new CCEaseExponentialIn(other.copy());
    }

    @Override
    protected float ease(float t) {
        return (float) Math.pow(2, 10 * (t - 1)) - 0.001f;
    }
}
