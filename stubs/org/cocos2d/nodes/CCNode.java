// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import android.view.MotionEvent;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/**
 * A node of the scene tree: position, anchor point, content size, scale, rotation, visibility, tag,
 * z-order, children sorted by z, parent. onEnter/onExit run when the node joins or leaves the running
 * scene; its actions and scheduled selectors run only while it is in the running scene.
 */
public class CCNode {
    public static final int kCCNodeTagInvalid = -1;

    protected CGPoint position_ = CGPoint.zero();
    protected CGPoint anchorPoint_ = CGPoint.zero();
    protected CGSize contentSize_ = CGSize.zero();
    protected float scaleX_ = 1, scaleY_ = 1;
    protected float rotation_;
    protected float vertexZ_;
    protected boolean visible_ = true;
    protected boolean relativeAnchorPoint_ = true;
    protected int tag_ = kCCNodeTagInvalid;
    protected int zOrder_;
    protected boolean isRunning_;
    protected ArrayList<CCNode> children_;
    protected CCNode parent_;
    protected Object userData;

    public static CCNode node() {
        return new CCNode();
    }

    public CCNode() {
    }

    // --- geometry

    public CGPoint getPosition() {
        return CGPoint.make(position_.x, position_.y);
    }

    public CGPoint getPositionRef() {
        return position_;
    }

    public void setPosition(CGPoint p) {
        position_.set(p.x, p.y);
    }

    public void setPosition(float x, float y) {
        position_.set(x, y);
    }

    public CGPoint getAnchorPoint() {
        return CGPoint.make(anchorPoint_.x, anchorPoint_.y);
    }

    public CGPoint getAnchorPointRef() {
        return anchorPoint_;
    }

    public void setAnchorPoint(CGPoint p) {
        anchorPoint_.set(p.x, p.y);
    }

    public void setAnchorPoint(float x, float y) {
        anchorPoint_.set(x, y);
    }

    public CGPoint getAnchorPointInPixels() {
        return CGPoint.make(contentSize_.width * anchorPoint_.x, contentSize_.height * anchorPoint_.y);
    }

    public CGSize getContentSize() {
        return CGSize.make(contentSize_.width, contentSize_.height);
    }

    public CGSize getContentSizeRef() {
        return contentSize_;
    }

    public void setContentSize(CGSize s) {
        contentSize_.set(s.width, s.height);
    }

    public void setContentSize(float w, float h) {
        contentSize_.set(w, h);
    }

    public float getScale() {
        return scaleX_;
    }

    public void setScale(float s) {
        scaleX_ = scaleY_ = s;
    }

    public float getScaleX() {
        return scaleX_;
    }

    public void setScaleX(float s) {
        scaleX_ = s;
    }

    public float getScaleY() {
        return scaleY_;
    }

    public void setScaleY(float s) {
        scaleY_ = s;
    }

    public float getRotation() {
        return rotation_;
    }

    public void setRotation(float r) {
        rotation_ = r;
    }

    public void setVertexZ(float z) {
        vertexZ_ = z;
    }

    public boolean getVisible() {
        return visible_;
    }

    public void setVisible(boolean v) {
        visible_ = v;
    }

    public int getTag() {
        return tag_;
    }

    public void setTag(int tag) {
        tag_ = tag;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    // --- tree

    public CCNode getParent() {
        return parent_;
    }

    public List<CCNode> getChildren() {
        return children_;
    }

    public CCNode addChild(CCNode child) {
        return addChild(child, child.zOrder_, child.tag_);
    }

    public CCNode addChild(CCNode child, int z) {
        return addChild(child, z, child.tag_);
    }

    /**
     * cocos2d-android asserts the child is non-null and has no parent yet; this stub checks
     * neither, so adding a child that has a parent leaves it in both lists.
     */
    public CCNode addChild(CCNode child, int z, int tag) {
        if (children_ == null)
            children_ = new ArrayList<CCNode>(4);
        int i = 0;
        while (i < children_.size() && children_.get(i).zOrder_ <= z)
            i++;
        children_.add(i, child);
        child.zOrder_ = z;
        child.tag_ = tag;
        child.parent_ = this;
        if (isRunning_)
            child.onEnter();
        return this;
    }

    public CCNode getChildByTag(int tag) {
        if (children_ != null)
            for (CCNode c : children_)
                if (c.tag_ == tag)
                    return c;
        return null;
    }

    public void removeChild(CCNode child, boolean cleanup) {
        if (child == null || children_ == null || !children_.contains(child))
            return;
        detachChild(child, cleanup);
    }

    public void removeChildByTag(int tag, boolean cleanup) {
        removeChild(getChildByTag(tag), cleanup);
    }

    public void removeAllChildrenByTag(int tag, boolean cleanup) {
        CCNode c;
        while ((c = getChildByTag(tag)) != null)
            removeChild(c, cleanup);
    }

    public void removeAllChildren(boolean cleanup) {
        if (children_ == null)
            return;
        for (CCNode c : new ArrayList<CCNode>(children_)) {
            if (isRunning_)
                c.onExit();
            if (cleanup)
                c.cleanup();
            c.parent_ = null;
        }
        children_.clear();
    }

    public void removeFromParentAndCleanup(boolean cleanup) {
        if (parent_ != null)
            parent_.removeChild(this, cleanup);
    }

    public void removeSelf() {
        removeFromParentAndCleanup(true);
    }

    private void detachChild(CCNode child, boolean cleanup) {
        if (isRunning_)
            child.onExit();
        if (cleanup)
            child.cleanup();
        child.parent_ = null;
        children_.remove(child);
    }

    // --- life cycle

    public void onEnter() {
        if (children_ != null)
            for (CCNode c : new ArrayList<CCNode>(children_))
                c.onEnter();
        isRunning_ = true;
        CCScheduler.sharedScheduler().resume(this);
        CCActionManager.sharedManager().resumeAllActions(this);
    }

    public void onEnterTransitionDidFinish() {
        if (children_ != null)
            for (CCNode c : new ArrayList<CCNode>(children_))
                c.onEnterTransitionDidFinish();
    }

    public void onExit() {
        CCScheduler.sharedScheduler().pause(this);
        CCActionManager.sharedManager().pauseAllActions(this);
        isRunning_ = false;
        if (children_ != null)
            for (CCNode c : new ArrayList<CCNode>(children_))
                c.onExit();
    }

    /** Stops the node's actions and scheduled selectors, and those of its children. */
    public void cleanup() {
        stopAllActions();
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
        if (children_ != null)
            for (CCNode c : new ArrayList<CCNode>(children_))
                c.cleanup();
    }

    /** Nothing is rendered: the tree is walked without drawing. */
    public void visit(GL10 gl) {
        if (!visible_)
            return;
        draw(gl);
        if (children_ != null)
            for (CCNode c : new ArrayList<CCNode>(children_))
                c.visit(gl);
    }

    public void draw(GL10 gl) {
    }

    // --- actions and scheduling

    public CCAction runAction(CCAction action) {
        CCActionManager.sharedManager().addAction(action, this, !isRunning_);
        return action;
    }

    public void stopAllActions() {
        CCActionManager.sharedManager().removeAllActions(this);
    }

    public void stopAction(CCAction action) {
        CCActionManager.sharedManager().removeAction(action);
    }

    public void stopAction(int tag) {
        CCActionManager.sharedManager().removeAction(tag, this);
    }

    public CCAction getAction(int tag) {
        return CCActionManager.sharedManager().getAction(tag, this);
    }

    public int numberOfRunningActions() {
        return CCActionManager.sharedManager().numberOfRunningActions(this);
    }

    public void schedule(UpdateCallback callback, float interval) {
        CCScheduler.sharedScheduler().schedule(callback, this, interval, !isRunning_);
    }

    public void unschedule(UpdateCallback callback) {
        CCScheduler.sharedScheduler().unschedule(callback, this);
    }

    /** The node's own update(float) runs every frame; the node must be an UpdateCallback. */
    public void scheduleUpdate() {
        CCScheduler.sharedScheduler().scheduleUpdate((UpdateCallback) this, 0, !isRunning_);
    }

    public void unscheduleUpdate() {
        CCScheduler.sharedScheduler().unscheduleUpdate(this);
    }

    public void unscheduleAllSelectors() {
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
    }

    // --- transforms: local point -> parent = position + rotate(scale(p - anchor))

    private CGPoint anchorOffset() {
        return relativeAnchorPoint_ ? getAnchorPointInPixels() : CGPoint.zero();
    }

    private CGPoint toParent(float x, float y) {
        CGPoint a = anchorOffset();
        float lx = (x - a.x) * scaleX_, ly = (y - a.y) * scaleY_;
        double r = -Math.toRadians(rotation_);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        return CGPoint.make(position_.x + lx * c - ly * s, position_.y + lx * s + ly * c);
    }

    private CGPoint fromParent(float x, float y) {
        float dx = x - position_.x, dy = y - position_.y;
        double r = Math.toRadians(rotation_);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        float lx = dx * c - dy * s, ly = dx * s + dy * c;
        CGPoint a = anchorOffset();
        return CGPoint.make((scaleX_ == 0 ? 0 : lx / scaleX_) + a.x, (scaleY_ == 0 ? 0 : ly / scaleY_) + a.y);
    }

    public CGPoint convertToWorldSpace(float x, float y) {
        CGPoint p = CGPoint.make(x, y);
        for (CCNode n = this; n != null; n = n.parent_)
            p = n.toParent(p.x, p.y);
        return p;
    }

    public CGPoint convertToNodeSpace(float x, float y) {
        ArrayList<CCNode> path = new ArrayList<CCNode>();
        for (CCNode n = this; n != null; n = n.parent_)
            path.add(0, n);
        CGPoint p = CGPoint.make(x, y);
        for (CCNode n : path)
            p = n.fromParent(p.x, p.y);
        return p;
    }

    public void convertToNodeSpace(float x, float y, CGPoint out) {
        out.set(convertToNodeSpace(x, y));
    }

    public CGPoint convertToWorldSpace(CGPoint p) {
        return convertToWorldSpace(p.x, p.y);
    }

    public CGPoint convertToNodeSpace(CGPoint p) {
        return convertToNodeSpace(p.x, p.y);
    }

    public CGPoint convertTouchToNodeSpace(MotionEvent event) {
        CGPoint gl = CCDirector.sharedDirector().convertToGL(event.getX(), event.getY());
        return convertToNodeSpace(gl);
    }

    /** The node's rectangle in its parent's coordinates. */
    public CGRect boundingBox() {
        float w = contentSize_.width, h = contentSize_.height;
        CGPoint[] c = { toParent(0, 0), toParent(w, 0), toParent(0, h), toParent(w, h) };
        float minX = c[0].x, maxX = c[0].x, minY = c[0].y, maxY = c[0].y;
        for (CGPoint p : c) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        return CGRect.make(minX, minY, maxX - minX, maxY - minY);
    }
}
