// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.base;

public abstract class CCFiniteTimeAction extends CCAction {
    protected float duration;

    public float getDuration() {
        return duration;
    }

    public void setDuration(float d) {
        duration = d;
    }

    @Override
    public abstract CCFiniteTimeAction copy();

    public abstract CCFiniteTimeAction reverse();
}
