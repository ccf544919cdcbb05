// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

/** Runs its actions at the same time. */
public class CCSpawn extends CCIntervalAction {
    private final CCFiniteTimeAction[] actions;
    private boolean[] finished;

    public static CCSpawn actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
        CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return new CCSpawn(all);
    }

    protected CCSpawn(CCFiniteTimeAction[] all) {
        super(longest(all));
        actions = all;
    }

    private static float longest(CCFiniteTimeAction[] all) {
        float d = 0;
        for (CCFiniteTimeAction a : all)
            d = Math.max(d, a.getDuration());
        return d;
    }

    @Override
    public CCSpawn copy() {
        CCFiniteTimeAction[] c = new CCFiniteTimeAction[actions.length];
        for (int i = 0; i < c.length; i++)
            c[i] = actions[i].copy();
        return new CCSpawn(c);
    }

    @Override
    public CCSpawn reverse() {
        CCFiniteTimeAction[] r = new CCFiniteTimeAction[actions.length];
        for (int i = 0; i < r.length; i++)
            r[i] = actions[i].reverse();
        return new CCSpawn(r);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        finished = new boolean[actions.length];
        for (CCFiniteTimeAction a : actions)
            a.start(aTarget);
    }

    @Override
    public void stop() {
        for (int i = 0; i < actions.length; i++)
            if (finished != null && !finished[i])
                actions[i].stop();
        super.stop();
    }

    @Override
    public void update(float t) {
        float now = t * duration;
        for (int i = 0; i < actions.length && target != null; i++) {
            if (finished[i])
                continue;
            float d = actions[i].getDuration();
            if (d <= 0 || now >= d) {
                actions[i].update(1);
                actions[i].stop();
                finished[i] = true;
            } else {
                actions[i].update(now / d);
            }
        }
    }
}
