// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

/** Calls the target's selector with the node that runs the action. */
public class CCCallFuncN extends CCCallFunc {
    public static CCCallFuncN action(Object target, String selector) {
        return new CCCallFuncN(target, selector);
    }

    protected CCCallFuncN(Object target, String selector) {
        super(target, selector);
    }

    @Override
    public CCCallFuncN copy() {
        return new CCCallFuncN(targetCallback, selector);
    }

    @Override
    public void update(float t) {
        invoke(targetCallback, selector, (Object) target);
    }
}
