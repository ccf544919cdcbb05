// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.interval;

import org.cocos2d.protocols.CCRGBAProtocol;

public class CCFadeIn extends CCIntervalAction {
    public static CCFadeIn action(float d) {
        return new CCFadeIn(d);
    }

    protected CCFadeIn(float d) {
        super(d);
    }

    @Override
    public CCFadeIn copy() {
        return new CCFadeIn(duration);
    }

    @Override
    public CCFadeOut reverse() {
        return CCFadeOut.action(duration);
    }

    @Override
    public void update(float t) {
        ((CCRGBAProtocol) target).setOpacity((int) (255 * t));
    }
}
