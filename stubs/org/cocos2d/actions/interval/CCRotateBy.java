// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCIntervalAction {
    private final float angle;
    private float startAngle;

    public static CCRotateBy action(float d, float angle) {
        return new CCRotateBy(d, angle);
    }

    protected CCRotateBy(float d, float angle) {
        super(d);
        this.angle = angle;
    }

    @Override
    public CCRotateBy copy() {
        return new CCRotateBy(duration, angle);
    }

    @Override
    public CCRotateBy reverse() {
        return new CCRotateBy(duration, -angle);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        startAngle = aTarget.getRotation();
    }

    @Override
    public void update(float t) {
        target.setRotation(startAngle + angle * t);
    }
}
