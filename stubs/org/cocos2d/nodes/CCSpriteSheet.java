// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;

/** A node whose child sprites share one texture. */
public class CCSpriteSheet extends CCNode {
    protected CCTexture2D texture_;

    public static CCSpriteSheet spriteSheet(CCTexture2D texture) {
        return new CCSpriteSheet(texture);
    }

    public static CCSpriteSheet spriteSheet(String fileImage, int capacity) {
        return new CCSpriteSheet(CCTextureCache.sharedTextureCache().addImage(fileImage));
    }

    protected CCSpriteSheet(CCTexture2D texture) {
        texture_ = texture;
    }

    public CCTexture2D getTexture() {
        return texture_;
    }

    public void setTexture(CCTexture2D texture) {
        texture_ = texture;
    }
}
