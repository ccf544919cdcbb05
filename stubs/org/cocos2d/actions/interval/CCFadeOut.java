// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.protocols.CCRGBAProtocol;

public class CCFadeOut extends CCIntervalAction {
    public static CCFadeOut action(float d) {
        return new CCFadeOut(d);
    }

    protected CCFadeOut(float d) {
        super(d);
    }

    @Override
    public CCFadeOut copy() {
        return new CCFadeOut(duration);
    }

    @Override
    public CCFadeIn reverse() {
        return CCFadeIn.action(duration);
    }

    @Override
    public void update(float t) {
        ((CCRGBAProtocol) target).setOpacity((int) (255 * (1 - t)));
    }
}
