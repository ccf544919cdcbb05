// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

/** Turns the node to an angle the short way round. */
public class CCRotateTo extends CCIntervalAction {
    private final float dstAngle;
    private float startAngle, diffAngle;

    public static CCRotateTo action(float d, float angle) {
        return new CCRotateTo(d, angle);
    }

    protected CCRotateTo(float d, float angle) {
        super(d);
        dstAngle = angle;
    }

    @Override
    public CCRotateTo copy() {
        return new CCRotateTo(duration, dstAngle);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        startAngle = aTarget.getRotation() % 360;
        diffAngle = dstAngle - startAngle;
        if (diffAngle > 180)
            diffAngle -= 360;
        if (diffAngle < -180)
            diffAngle += 360;
    }

    @Override
    public void update(float t) {
        target.setRotation(startAngle + diffAngle * t);
    }
}
