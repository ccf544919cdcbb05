// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

public class CCDelayTime extends CCIntervalAction {
    public static CCDelayTime action(float d) {
        return new CCDelayTime(d);
    }

    protected CCDelayTime(float d) {
        super(d);
    }

    @Override
    public CCDelayTime copy() {
        return new CCDelayTime(duration);
    }

    @Override
    public CCDelayTime reverse() {
        return copy();
    }

    @Override
    public void update(float t) {
    }
}
