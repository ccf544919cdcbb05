// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.menus;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.nodes.CCNode;

/** A menu entry: when activated it calls the target's selector with itself as the argument. */
public class CCMenuItem extends CCNode {
    protected Object targetCallback;
    protected String selector;
    protected boolean isEnabled_ = true;
    protected boolean isSelected_;

    public static CCMenuItem item(Object target, String selector) {
        return new CCMenuItem(target, selector);
    }

    protected CCMenuItem(Object target, String selector) {
        targetCallback = target;
        this.selector = selector;
        anchorPoint_.set(0.5f, 0.5f);
    }

    public void activate() {
        if (isEnabled_ && targetCallback != null && selector != null)
            CCCallFunc.invoke(targetCallback, selector, this);
    }

    public void selected() {
        isSelected_ = true;
    }

    public void unselected() {
        isSelected_ = false;
    }

    public void setIsEnabled(boolean enabled) {
        isEnabled_ = enabled;
    }

    public boolean isEnabled() {
        return isEnabled_;
    }

}
