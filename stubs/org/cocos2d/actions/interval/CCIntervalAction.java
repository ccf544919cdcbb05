// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

/** An action that lasts a duration: each step updates it with the fraction of time passed. */
public abstract class CCIntervalAction extends CCFiniteTimeAction {
    protected float elapsed;
    private boolean firstTick;

    /** An action that only lasts d seconds. */
    public static CCIntervalAction action(float d) {
        return new CCIntervalAction(d) {
            @Override
            public CCIntervalAction copy() {
                return action(duration);
            }

            @Override
            public void update(float t) {
            }
        };
    }

    protected CCIntervalAction(float d) {
        duration = d;
    }

    public float getElapsed() {
        return elapsed;
    }

    @Override
    public boolean isDone() {
        return elapsed >= duration;
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        elapsed = 0;
        firstTick = true;
    }

    @Override
    public void step(float dt) {
        if (firstTick) {
            firstTick = false;
            elapsed = 0;
        } else {
            elapsed += dt;
        }
        update(duration <= 0 ? 1 : Math.max(0, Math.min(1, elapsed / duration)));
    }

    @Override
    public abstract CCIntervalAction copy();

    @Override
    public CCIntervalAction reverse() {
        throw new UnsupportedOperationException("reverse() not supported by " + getClass().getSimpleName());
    }
}
