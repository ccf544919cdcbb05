// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

public class CCShow extends CCInstantAction {
    public static CCShow action() {
        return new CCShow();
    }

    @Override
    public CCShow copy() {
        return new CCShow();
    }

    @Override
    public CCHide reverse() {
        return CCHide.action();
    }

    @Override
    public void update(float t) {
        target.setVisible(true);
    }
}
