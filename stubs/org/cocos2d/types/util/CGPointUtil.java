// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.types.util;

import org.cocos2d.types.CGPoint;

/** In-place point arithmetic. */
public class CGPointUtil {
    public static void add(CGPoint a, CGPoint b) {
        a.x += b.x;
        a.y += b.y;
    }

    public static void sub(CGPoint a, CGPoint b) {
        a.x -= b.x;
        a.y -= b.y;
    }

    public static void sub(CGPoint a, CGPoint b, CGPoint out) {
        out.set(a.x - b.x, a.y - b.y);
    }

    public static void mult(CGPoint p, float s) {
        p.x *= s;
        p.y *= s;
    }

    public static void mult(CGPoint p, float s, CGPoint out) {
        out.set(p.x * s, p.y * s);
    }

    public static float distance(CGPoint a, CGPoint b) {
        return CGPoint.ccpDistance(a, b);
    }
}
