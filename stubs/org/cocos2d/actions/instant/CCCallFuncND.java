// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

/** Calls the target's selector with the node that runs the action and a data object. */
public class CCCallFuncND extends CCCallFuncN {
    private final Object data;

    public static CCCallFuncND action(Object target, String selector, Object data) {
        return new CCCallFuncND(target, selector, data);
    }

    protected CCCallFuncND(Object target, String selector, Object data) {
        super(target, selector);
        this.data = data;
    }

    @Override
    public CCCallFuncND copy() {
        return new CCCallFuncND(targetCallback, selector, data);
    }

    @Override
    public void update(float t) {
        invoke(targetCallback, selector, target, data);
    }
}
