// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

public class CCHide extends CCInstantAction {
    public static CCHide action() {
        return new CCHide();
    }

    @Override
    public CCHide copy() {
        return new CCHide();
    }

    @Override
    public CCShow reverse() {
        return CCShow.action();
    }

    @Override
    public void update(float t) {
        target.setVisible(false);
    }
}
