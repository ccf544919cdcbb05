// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import java.util.ArrayList;

/** A named list of sprite frames shown one per delay. */
public class CCAnimation {
    private final String name;
    private final float delay;
    private final ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();

    public static CCAnimation animation(String name, float delay) {
        return new CCAnimation(name, delay);
    }

    protected CCAnimation(String name, float delay) {
        this.name = name;
        this.delay = delay;
    }

    public void addFrame(CCSpriteFrame frame) {
        frames.add(frame);
    }

    public String name() {
        return name;
    }

    public float delay() {
        return delay;
    }

    public ArrayList<CCSpriteFrame> frames() {
        return frames;
    }
}
