// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDelegateProtocol;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

/** A screen-sized node that can take touches: while it is touch-enabled and running it is registered with the dispatcher. */
public class CCLayer extends CCNode implements CCTouchDelegateProtocol {
    protected boolean isTouchEnabled_;

    public static CCLayer node() {
        return new CCLayer();
    }

    protected CCLayer() {
        setContentSize(CCDirector.sharedDirector().winSize());
        anchorPoint_.set(0.5f, 0.5f);
        relativeAnchorPoint_ = false;
    }

    /** Standard delegate of priority 0; subclasses register otherwise. */
    protected void registerWithTouchDispatcher() {
        CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
    }

    public void setIsTouchEnabled(boolean enabled) {
        if (isTouchEnabled_ == enabled)
            return;
        isTouchEnabled_ = enabled;
        if (isRunning_) {
            if (enabled)
                registerWithTouchDispatcher();
            else
                CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        }
    }

    @Override
    public void onEnter() {
        if (isTouchEnabled_)
            registerWithTouchDispatcher();
        super.onEnter();
    }

    @Override
    public void onExit() {
        if (isTouchEnabled_)
            CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        super.onExit();
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        return false;
    }

    @Override
    public boolean ccTouchesMoved(MotionEvent event) {
        return false;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        return false;
    }

    @Override
    public boolean ccTouchesCancelled(MotionEvent event) {
        return false;
    }
}
