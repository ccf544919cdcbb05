// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

/** Runs an action a number of times. */
public class CCRepeat extends CCIntervalAction {
    private final CCFiniteTimeAction other;
    private final int times;
    private int done;

    public static CCRepeat action(CCFiniteTimeAction action, int times) {
        return new CCRepeat(action, times);
    }

    protected CCRepeat(CCFiniteTimeAction action, int times) {
        super(action.getDuration() * times);
        other = action;
        this.times = times;
    }

    @Override
    public CCRepeat copy() {
        return new CCRepeat(other.copy(), times);
    }

    @Override
    public CCRepeat reverse() {
        return new CCRepeat(other.reverse(), times);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        done = 0;
        other.start(aTarget);
    }

    @Override
    public void stop() {
        if (done < times)
            other.stop();
        super.stop();
    }

    @Override
    public void update(float t) {
        float d = other.getDuration();
        float now = t * duration;
        while (done < times && target != null) {
            if (d <= 0 || now >= (done + 1) * d) {
                other.update(1);
                other.stop();
                done++;
                if (done < times)
                    other.start(target);
            } else {
                other.update((now - done * d) / d);
                break;
            }
        }
    }
}
