// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.menus;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * A layer of menu items, centred on the screen. It claims a touch that lands on an enabled visible
 * item (targeted delegate, priority -128, swallowing) and activates the item when the touch ends on it.
 */
public class CCMenu extends CCLayer {
    public static final int kCCMenuTouchPriority = -128;

    private CCMenuItem selectedItem;

    public static CCMenu menu(CCMenuItem... items) {
        return new CCMenu(items);
    }

    protected CCMenu(CCMenuItem... items) {
        isTouchEnabled_ = true;
        CGSize s = CCDirector.sharedDirector().winSize();
        setPosition(s.width / 2, s.height / 2);
        for (int i = 0; i < items.length; i++)
            addChild(items[i], i);
    }

    @Override
    protected void registerWithTouchDispatcher() {
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, kCCMenuTouchPriority, true);
    }

    private CCMenuItem itemForTouch(MotionEvent event) {
        if (children_ == null)
            return null;
        CGPoint gl = CCDirector.sharedDirector().convertToGL(event.getX(), event.getY());
        for (int i = children_.size() - 1; i >= 0; i--) {
            CCNode c = children_.get(i);
            if (!(c instanceof CCMenuItem) || !c.getVisible() || !((CCMenuItem) c).isEnabled())
                continue;
            CGPoint local = c.convertToNodeSpace(gl);
            CGSize size = c.getContentSizeRef();
            if (local.x >= 0 && local.y >= 0 && local.x <= size.width && local.y <= size.height)
                return (CCMenuItem) c;
        }
        return null;
    }

    private boolean shown() {
        for (CCNode n = this; n != null; n = n.getParent())
            if (!n.getVisible())
                return false;
        return true;
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        if (selectedItem != null || !shown())
            return false;
        selectedItem = itemForTouch(event);
        if (selectedItem == null)
            return false;
        selectedItem.selected();
        return true;
    }

    @Override
    public boolean ccTouchesMoved(MotionEvent event) {
        CCMenuItem item = itemForTouch(event);
        if (item != selectedItem) {
            if (selectedItem != null)
                selectedItem.unselected();
            selectedItem = item;
            if (item != null)
                item.selected();
        }
        return true;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        CCMenuItem item = selectedItem;
        selectedItem = null;
        if (item != null) {
            item.unselected();
            item.activate();
        }
        return true;
    }

    @Override
    public boolean ccTouchesCancelled(MotionEvent event) {
        if (selectedItem != null)
            selectedItem.unselected();
        selectedItem = null;
        return true;
    }
}
