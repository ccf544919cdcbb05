// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.types;

public class CGPoint {
    public float x, y;

    public CGPoint() {
    }

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static CGPoint make(float x, float y) {
        return new CGPoint(x, y);
    }

    public static CGPoint ccp(float x, float y) {
        return new CGPoint(x, y);
    }

    public static CGPoint zero() {
        return new CGPoint(0, 0);
    }

    public static CGPoint getZero() {
        return new CGPoint(0, 0);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(CGPoint p) {
        x = p.x;
        y = p.y;
    }

    public static CGPoint ccpAdd(CGPoint a, CGPoint b) {
        return new CGPoint(a.x + b.x, a.y + b.y);
    }

    public static CGPoint ccpSub(CGPoint a, CGPoint b) {
        return new CGPoint(a.x - b.x, a.y - b.y);
    }

    public static CGPoint ccpMult(CGPoint a, float s) {
        return new CGPoint(a.x * s, a.y * s);
    }

    public static CGPoint ccpMidpoint(CGPoint a, CGPoint b) {
        return new CGPoint((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    public static float ccpLengthSQ(CGPoint p) {
        return p.x * p.x + p.y * p.y;
    }

    public static float ccpLength(CGPoint p) {
        return (float) Math.sqrt(ccpLengthSQ(p));
    }

    public static float ccpDistance(CGPoint a, CGPoint b) {
        return ccpLength(ccpSub(a, b));
    }

    public static CGPoint ccpNormalize(CGPoint p) {
        float l = ccpLength(p);
        // A zero-length point gives the origin here; the engine divides by the length without this
        // check.
        return l == 0 ? new CGPoint(0, 0) : ccpMult(p, 1 / l);
    }

    /** Intersection of the lines A-B and C-D; the origin when they are parallel. */
    public static CGPoint ccpIntersectPoint(CGPoint a, CGPoint b, CGPoint c, CGPoint d) {
        float denom = (d.y - c.y) * (b.x - a.x) - (d.x - c.x) * (b.y - a.y);
        if (denom == 0)
            return new CGPoint(0, 0);
        float s = ((d.x - c.x) * (a.y - c.y) - (d.y - c.y) * (a.x - c.x)) / denom;
        return new CGPoint(a.x + s * (b.x - a.x), a.y + s * (b.y - a.y));
    }

    @Override
    public String toString() {
        return "<" + x + ", " + y + ">";
    }
}
