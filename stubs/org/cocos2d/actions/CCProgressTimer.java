// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;

/** A node showing part of an image by percentage; type and percentage are data. */
public class CCProgressTimer extends CCNode {
    public static final int kCCProgressTimerTypeRadialCCW = 0;
    public static final int kCCProgressTimerTypeRadialCW = 1;
    public static final int kCCProgressTimerTypeHorizontalBarLR = 2;
    public static final int kCCProgressTimerTypeHorizontalBarRL = 3;
    public static final int kCCProgressTimerTypeVerticalBarBT = 4;
    public static final int kCCProgressTimerTypeVerticalBarTB = 5;

    private final CCTexture2D texture;
    private int type;
    private float percentage;

    public static CCProgressTimer progress(String filename) {
        return new CCProgressTimer(CCTextureCache.sharedTextureCache().addImage(filename));
    }

    protected CCProgressTimer(CCTexture2D texture) {
        this.texture = texture;
        anchorPoint_.set(0.5f, 0.5f);
        if (texture != null)
            setContentSize(texture.getContentSize());
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPercentage(float p) {
        percentage = Math.max(0, Math.min(100, p));
    }

}
