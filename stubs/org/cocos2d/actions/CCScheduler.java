// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.cocos2d.actions.instant.CCCallFunc;

/**
 * Calls scheduled callbacks and selectors (methods taking the elapsed float, found by name) as the
 * director's main loop ticks it, then advances the running actions. Targets can be paused.
 */
public class CCScheduler {
    private static final CCScheduler instance = new CCScheduler();

    private static class Timer {
        final Object target;
        final UpdateCallback callback;
        final String selector;
        final float interval;
        float elapsed;
        boolean removed;

        Timer(Object target, UpdateCallback callback, String selector, float interval) {
            this.target = target;
            this.callback = callback;
            this.selector = selector;
            this.interval = interval;
        }

        void fire(float dt) {
            if (callback != null)
                callback.update(dt);
            else
                CCCallFunc.invoke(target, selector, dt);
        }
    }

    private final ArrayList<Timer> timers = new ArrayList<Timer>();
    private final ArrayList<Timer> updates = new ArrayList<Timer>();
    private final IdentityHashMap<Object, Boolean> paused = new IdentityHashMap<Object, Boolean>();

    public static CCScheduler sharedScheduler() {
        return instance;
    }

    private void add(ArrayList<Timer> list, Timer t, boolean pausedTarget) {
        if (!paused.containsKey(t.target))
            paused.put(t.target, pausedTarget);
        list.add(t);
    }

    public void schedule(UpdateCallback callback, Object target, float interval, boolean paused) {
        unschedule(callback, target);
        add(timers, new Timer(target, callback, null, interval), paused);
    }

    public void schedule(String selector, Object target, float interval, boolean paused) {
        unschedule(selector, target);
        add(timers, new Timer(target, null, selector, interval), paused);
    }

    /** The target's update(float) is called every frame. */
    public void scheduleUpdate(UpdateCallback target, int priority, boolean paused) {
        // The priority argument is ignored in this stub, so update callbacks run in the order they
        // were scheduled, unlike cocos2d, which calls targets with lower priority values first
        // each frame.
        unscheduleUpdate(target);
        add(updates, new Timer(target, target, null, 0), paused);
    }

    public void unschedule(UpdateCallback callback, Object target) {
        for (Timer t : new ArrayList<Timer>(timers))
            if (t.target == target && t.callback == callback)
                remove(timers, t);
    }

    public void unschedule(String selector, Object target) {
        for (Timer t : new ArrayList<Timer>(timers))
            if (t.target == target && selector.equals(t.selector))
                remove(timers, t);
    }

    public void unscheduleUpdate(Object target) {
        for (Timer t : new ArrayList<Timer>(updates))
            if (t.target == target)
                remove(updates, t);
    }

    public void unscheduleAllSelectors(Object target) {
        for (Timer t : new ArrayList<Timer>(timers))
            if (t.target == target)
                remove(timers, t);
        unscheduleUpdate(target);
    }

    private void remove(ArrayList<Timer> list, Timer t) {
        t.removed = true;
        list.remove(t);
        for (Timer o : timers)
            if (o.target == t.target)
                return;
        for (Timer o : updates)
            if (o.target == t.target)
                return;
        paused.remove(t.target);
    }

    public void pause(Object target) {
        if (paused.containsKey(target))
            paused.put(target, true);
    }

    public void resume(Object target) {
        if (paused.containsKey(target))
            paused.put(target, false);
    }

    private boolean isPaused(Object target) {
        Boolean p = paused.get(target);
        return p != null && p;
    }

    /** One frame: update callbacks, then actions, then timers whose interval has passed. */
    public void tick(float dt) {
        for (Timer t : new ArrayList<Timer>(updates))
            if (!t.removed && !isPaused(t.target))
                t.fire(dt);
        CCActionManager.sharedManager().update(dt);
        for (Timer t : new ArrayList<Timer>(timers)) {
            if (t.removed || isPaused(t.target))
                continue;
            t.elapsed += dt;
            if (t.elapsed >= t.interval) {
                float e = t.elapsed;
                t.elapsed = 0;
                t.fire(e);
            }
        }
    }
}
