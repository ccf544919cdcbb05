// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

/** Holds the running actions of every node and steps them each frame until they are done. */
public class CCActionManager {
    private static final CCActionManager instance = new CCActionManager();

    private static class Entry {
        final CCAction action;
        final CCNode target;
        boolean paused;
        boolean removed;

        Entry(CCAction action, CCNode target, boolean paused) {
            this.action = action;
            this.target = target;
            this.paused = paused;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public static CCActionManager sharedManager() {
        return instance;
    }

    public void addAction(CCAction action, CCNode target, boolean paused) {
        entries.add(new Entry(action, target, paused));
        action.start(target);
    }

    private void remove(Entry e) {
        if (e.removed)
            return;
        e.removed = true;
        entries.remove(e);
        e.action.stop();
    }

    public void removeAction(CCAction action) {
        for (Entry e : new ArrayList<Entry>(entries))
            if (e.action == action)
                remove(e);
    }

    public void removeAction(int tag, CCNode target) {
        for (Entry e : new ArrayList<Entry>(entries))
            if (e.target == target && e.action.getTag() == tag) {
                remove(e);
                return;
            }
    }

    public void removeAllActions(CCNode target) {
        for (Entry e : new ArrayList<Entry>(entries))
            if (e.target == target)
                remove(e);
    }

    public CCAction getAction(int tag, CCNode target) {
        for (Entry e : entries)
            if (e.target == target && e.action.getTag() == tag)
                return e.action;
        return null;
    }

    public int numberOfRunningActions(CCNode target) {
        int n = 0;
        for (Entry e : entries)
            if (e.target == target)
                n++;
        return n;
    }

    public void pauseAllActions(CCNode target) {
        for (Entry e : entries)
            if (e.target == target)
                e.paused = true;
    }

    public void resumeAllActions(CCNode target) {
        for (Entry e : entries)
            if (e.target == target)
                e.paused = false;
    }

    public void update(float dt) {
        for (Entry e : new ArrayList<Entry>(entries)) {
            if (e.removed || e.paused)
                continue;
            e.action.step(dt);
            if (!e.removed && e.action.isDone())
                remove(e);
        }
    }
}
