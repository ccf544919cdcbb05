// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

/** An action of no duration: done as soon as it is started and stepped once. */
public abstract class CCInstantAction extends CCFiniteTimeAction {
    protected CCInstantAction() {
        duration = 0;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void step(float dt) {
        update(1);
    }

    @Override
    public void update(float t) {
    }

    @Override
    public CCFiniteTimeAction reverse() {
        return copy();
    }
}
