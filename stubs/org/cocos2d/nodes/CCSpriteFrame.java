// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/** A rectangle of a texture, with its offset and original size. */
public class CCSpriteFrame {
    protected CCTexture2D texture;
    protected CGRect rect;
    protected CGPoint offset;
    protected CGSize originalSize;
    protected boolean rotated;

    public CCSpriteFrame(CCTexture2D texture, CGRect rect, CGPoint offset, CGSize originalSize, boolean rotated) {
        this.texture = texture;
        this.rect = rect;
        this.offset = offset;
        this.originalSize = originalSize;
        this.rotated = rotated;
    }

    public CCTexture2D getTexture() {
        return texture;
    }

    public CGRect getRect() {
        return rect;
    }

    public CGSize getOriginalSize() {
        return originalSize;
    }

}
