// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.ActionCallback;

/** Calls back when run. */
public class CCCallback extends CCInstantAction {
    private final ActionCallback callback;

    public static CCCallback action(ActionCallback callback) {
        return new CCCallback(callback);
    }

    protected CCCallback(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public CCCallback copy() {
        return new CCCallback(callback);
    }

    @Override
    public void update(float t) {
        callback.execute();
    }
}
