// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

/** Runs its actions one after another. */
public class CCSequence extends CCIntervalAction {
    private final CCFiniteTimeAction[] actions;
    private int current;
    private boolean started;

    public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
        CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return new CCSequence(all);
    }

    public static CCSequence actions(CCFiniteTimeAction[] all) {
        return new CCSequence(all.clone());
    }

    protected CCSequence(CCFiniteTimeAction[] all) {
        super(total(all));
        actions = all;
    }

    private static float total(CCFiniteTimeAction[] all) {
        float d = 0;
        for (CCFiniteTimeAction a : all)
            d += a.getDuration();
        return d;
    }

    @Override
    public CCSequence copy() {
        CCFiniteTimeAction[] c = new CCFiniteTimeAction[actions.length];
        for (int i = 0; i < c.length; i++)
            c[i] = actions[i].copy();
        return new CCSequence(c);
    }

    @Override
    public CCSequence reverse() {
        CCFiniteTimeAction[] r = new CCFiniteTimeAction[actions.length];
        for (int i = 0; i < r.length; i++)
            r[i] = actions[actions.length - 1 - i].reverse();
        return new CCSequence(r);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        current = 0;
        started = false;
    }

    @Override
    public void stop() {
        if (started && current < actions.length)
            actions[current].stop();
        super.stop();
    }

    @Override
    public void update(float t) {
        float now = t * duration;
        float offset = 0;
        for (int i = 0; i < current; i++)
            offset += actions[i].getDuration();
        while (current < actions.length && target != null) {
            CCFiniteTimeAction a = actions[current];
            if (!started) {
                a.start(target);
                started = true;
            }
            float d = a.getDuration();
            if (d <= 0 || now - offset >= d) {
                a.update(1);
                a.stop();
                offset += d;
                current++;
                started = false;
            } else {
                a.update(Math.max(0, (now - offset) / d));
                break;
            }
        }
    }
}
