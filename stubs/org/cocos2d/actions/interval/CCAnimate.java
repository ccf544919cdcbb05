// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import java.util.ArrayList;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;

/** Shows the frames of an animation on a sprite, one per delay. */
public class CCAnimate extends CCIntervalAction {
    private final CCAnimation animation;
    private final boolean restoreOriginalFrame;
    private CCSpriteFrame origFrame;

    public static CCAnimate action(CCAnimation anim) {
        return new CCAnimate(anim, true);
    }

    public static CCAnimate action(CCAnimation anim, boolean restoreOriginalFrame) {
        return new CCAnimate(anim, restoreOriginalFrame);
    }

    protected CCAnimate(CCAnimation anim, boolean restore) {
        super(anim.frames().size() * anim.delay());
        animation = anim;
        restoreOriginalFrame = restore;
    }

    @Override
    public CCAnimate copy() {
        return new CCAnimate(animation, restoreOriginalFrame);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        origFrame = ((CCSprite) aTarget).displayedFrame();
    }

    @Override
    public void stop() {
        if (restoreOriginalFrame && target != null && origFrame != null)
            ((CCSprite) target).setDisplayFrame(origFrame);
        super.stop();
    }

    @Override
    public void update(float t) {
        ArrayList<CCSpriteFrame> frames = animation.frames();
        int n = frames.size();
        if (n == 0)
            return;
        int i = Math.min(n - 1, (int) (t * n));
        CCSprite sprite = (CCSprite) target;
        if (sprite.displayedFrame() != frames.get(i))
            sprite.setDisplayFrame(frames.get(i));
    }
}
