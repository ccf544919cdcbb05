// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.types;

public class CGRect {
    public CGPoint origin;
    public CGSize size;

    public CGRect() {
        this(0, 0, 0, 0);
    }

    public CGRect(float x, float y, float w, float h) {
        origin = new CGPoint(x, y);
        size = new CGSize(w, h);
    }

    public CGRect(CGPoint origin, CGSize size) {
        this(origin.x, origin.y, size.width, size.height);
    }

    public static CGRect make(float x, float y, float w, float h) {
        return new CGRect(x, y, w, h);
    }

    public boolean contains(float x, float y) {
        return x >= origin.x && y >= origin.y && x <= origin.x + size.width && y <= origin.y + size.height;
    }

    public static boolean containsPoint(CGRect r, CGPoint p) {
        return p.x >= r.origin.x && p.y >= r.origin.y
                && p.x <= r.origin.x + r.size.width && p.y <= r.origin.y + r.size.height;
    }

    @Override
    public String toString() {
        return "((" + origin.x + ", " + origin.y + "), (" + size.width + ", " + size.height + "))";
    }
}
