// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

/** An action run on a node by the action manager: start, step every frame until done, stop. */
public abstract class CCAction {
    public static final int kCCActionTagInvalid = -1;

    protected CCNode target;
    protected CCNode originalTarget;
    private int tag = kCCActionTagInvalid;

    public abstract CCAction copy();

    public void start(CCNode aTarget) {
        originalTarget = target = aTarget;
    }

    public void stop() {
        target = null;
    }

    public boolean isDone() {
        return true;
    }

    public abstract void step(float dt);

    public abstract void update(float time);

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
