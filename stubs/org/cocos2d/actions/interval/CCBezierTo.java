// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;

/** Moves the node along a cubic Bezier curve from where it stands to the end position. */
public class CCBezierTo extends CCIntervalAction {
    private final CCBezierConfig config;
    private CGPoint startPosition;

    public static CCBezierTo action(float d, CCBezierConfig c) {
        return new CCBezierTo(d, c);
    }

    protected CCBezierTo(float d, CCBezierConfig c) {
        super(d);
        config = c;
    }

    @Override
    public CCBezierTo copy() {
        return new CCBezierTo(duration, config);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        startPosition = aTarget.getPosition();
    }

    private static float bezier(float a, float b, float c, float d, float t) {
        float u = 1 - t;
        return u * u * u * a + 3 * t * u * u * b + 3 * t * t * u * c + t * t * t * d;
    }

    @Override
    public void update(float t) {
        target.setPosition(
                bezier(startPosition.x, config.controlPoint_1.x, config.controlPoint_2.x, config.endPosition.x, t),
                bezier(startPosition.y, config.controlPoint_1.y, config.controlPoint_2.y, config.endPosition.y, t));
    }
}
