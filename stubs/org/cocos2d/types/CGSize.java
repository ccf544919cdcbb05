// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.types;

public class CGSize {
    public float width, height;

    public CGSize() {
    }

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static CGSize make(float w, float h) {
        return new CGSize(w, h);
    }

    public static CGSize zero() {
        return new CGSize(0, 0);
    }

    public static CGSize getZero() {
        return new CGSize(0, 0);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void set(float w, float h) {
        width = w;
        height = h;
    }

    public void set(CGSize s) {
        width = s.width;
        height = s.height;
    }

    @Override
    public String toString() {
        return "<" + width + ", " + height + ">";
    }
}
