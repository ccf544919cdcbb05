// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import java.util.HashMap;

import org.cocos2d.config.ccMacros;

/** Sprite frames by name (the program fills it from its atlas plists). */
public class CCSpriteFrameCache {
    private static final CCSpriteFrameCache instance = new CCSpriteFrameCache();

    private final HashMap<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();

    public static CCSpriteFrameCache sharedSpriteFrameCache() {
        return instance;
    }

    public void addSpriteFrame(CCSpriteFrame frame, String name) {
        frames.put(name, frame);
    }

    /** Null (and a log line) for an unknown name. */
    public CCSpriteFrame spriteFrameByName(String name) {
        CCSpriteFrame f = frames.get(name);
        if (f == null)
            ccMacros.CCLOG("cocos2d", "CCSpriteFrameCache: Frame '" + name + "' not found");
        return f;
    }

    public CCSpriteFrame getSpriteFrame(String name) {
        return spriteFrameByName(name);
    }
}
