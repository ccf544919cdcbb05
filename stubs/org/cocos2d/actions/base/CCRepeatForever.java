// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

/** Repeats an interval action until stopped. */
public class CCRepeatForever extends CCAction {
    protected CCIntervalAction other;

    public static CCRepeatForever action(CCIntervalAction action) {
        return new CCRepeatForever(action);
    }

    protected CCRepeatForever(CCIntervalAction action) {
        other = action;
    }

    @Override
    public CCRepeatForever copy() {
        return new CCRepeatForever(other.copy());
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        other.start(aTarget);
    }

    @Override
    public void stop() {
        other.stop();
        super.stop();
    }

    @Override
    public void step(float dt) {
        other.step(dt);
        if (other.isDone()) {
            float diff = other.getElapsed() - other.getDuration();
            other.stop();
            other.start(target);
            if (diff > 0 && other.getDuration() > 0)
                other.step(diff % other.getDuration());
        }
    }

    @Override
    public void update(float time) {
    }

    @Override
    public boolean isDone() {
        return false;
    }
}
