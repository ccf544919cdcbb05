/*
 * A clickable staff figure on the map that can carry a badge sprite above its head and reports
 * taps and removal to a delegate. Each frame, update advances the inherited step and marks the
 * figure for removal when stepping fails or throws, and that marking notifies the delegate. The
 * badge lives in the status_layer sprite sheet, not under the figure's sprite, so setBadge,
 * project and removeSelf each position or detach it by hand. Touch handling is isClicked for hit
 * testing, then click to forward the tap.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.ClickableObject;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class MapTouchUsualStaff extends Staff implements ClickableObject, MapSecondaryObject {
	
	protected MapTouchDelegate mDelegate;

    protected double mActiveTimeStamp;
    /**
     * The tag and the active timestamp are only stored and returned in this class.
     */
    protected String mTag;

    /**
     * The only model ids this figure draws from; randomModel picks one of the three with equal
     * chance.
     */
    private static int[] models= {0, 3, 4};
    
    @Override
    protected int randomModel() {
    	int[] available = models;
    	int ind = (int)(Math.random() * available.length);
    	return available[ind];
    }

    protected CCSprite mBadge;
	
    public MapTouchUsualStaff(LogicMap aMap) {
        super(aMap);
    }
    
    public int getModel()
    {
    	return _model;
    }    

    /**
     * Any existing badge is removed first, so passing null just clears it. The name is tried as a
     * frame in the shared cache, then as an image file.
     */
    public void setBadge(String name) {
        if(mBadge!=null){
            mBadge.removeFromParentAndCleanup(true);
        }

        mBadge = null;

        if(null!=name){
            CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(name);
            if(frame != null)
                mBadge = CCSprite.sprite(frame);
            else
                mBadge = CCSprite.sprite(name);
            mBadge.setAnchorPoint(CGPoint.make(0.5f, 0.0f));
            final float staffWidth = sprite.getContentSize().width;
            final float staffHeight = sprite.getContentSize().height;
            mBadge.setPosition(staffWidth/2.0f, staffHeight);
            // The sheet is chosen by the badge's texture, so the badge is not a child of the
            // figure's sprite and must be moved in project.
            ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(mBadge.getTexture()).addChild(mBadge);
        }
    }

    public void showBadge(boolean value){
        if(mBadge!=null)
            mBadge.setVisible(value);
    }

    public boolean isBadgeVisible(){
        return mBadge != null ? mBadge.getVisible() : false;
    }
	
    public CCSprite getBadge() {
        return mBadge;
    }
    
    @Override
    protected void move(float dt) {
    	super.move(dt);
    }
    
    public boolean isClicked(CGPoint aPoint) {
        final CGPoint anchorPoint = sprite.getAnchorPoint();
        final float staffWidth = sprite.getContentSize().width;
        final float staffHeight = sprite.getContentSize().height;

        // Bottom-left corner derived from the anchor: a sprite at (100, 50) with anchor (0.5, 0)
        // and size 40x60 starts at (80, 50).
        final float staffX = sprite.getPosition().x - anchorPoint.x * staffWidth;
        final float staffY = sprite.getPosition().y - anchorPoint.y * staffHeight;

        // the click area also covers the badge shown above the sprite
        float clickHeight = staffHeight;
        float clickWidth = staffWidth;
        // A 50x20 badge on that sprite makes the rectangle 50 wide and 80 tall, growing right from
        // the sprite's left edge and upward.
        if(mBadge!=null){
            clickWidth = Math.max(clickWidth, mBadge.getContentSize().width);
            clickHeight += mBadge.getContentSize().height;
        }

        final CGRect staffRect = CGRect.make(staffX, staffY, clickWidth, clickHeight);

        if (staffRect.contains(aPoint.x, aPoint.y))
            return true;
        else
            return false;
    }

    public void click() {
        if (mDelegate != null) {
            mDelegate.onTouch();
        }
    }

    public void reset() {
        removeSelf();
    }
    
    @Override
    public void updatePerSecond() {
    }
    
    @Override
    public void update(float dt) {
        // Any exception in step is treated like a failed step and leads to removal.
        try {
            if (!step(dt))
                setShouldBeRemoved(true);
        } catch (Exception e) {
            setShouldBeRemoved(true);
        }
    }

    public boolean step(float timeFactor) {
        if(!super.step(timeFactor)) {
            setShouldBeRemoved(true);
            return false;
        }
        return true;
    }
    
    @Override
    protected void project()
    {
    	super.project();
    	
    	CGPoint pos = sprite.getPositionRef();
    	CGSize size = sprite.getContentSizeRef();

        // Runs on every projection so the badge follows the sprite, placed at the sprite's
        // position plus its height.
        if(mBadge!=null) {
            mBadge.setAnchorPoint(CGPoint.make(0.5f, 0.0f));
            mBadge.setPosition(pos.x, pos.y+size.height);
        }
    	
    }

    /**
     * The delegate is told on every call, whatever aValue is.
     */
    public void setShouldBeRemoved(boolean aValue) {
        super.setShouldBeRemoved(aValue);

        if (mDelegate != null) {
            mDelegate.onShouldBeRemoved();
        }
    }

    public void setActiveTimeStamp(double aActiveTimeStamp) {
        mActiveTimeStamp = aActiveTimeStamp;
    }

    public double getActiveTimestamp() {
        return mActiveTimeStamp;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void removeSelf() {
        super.removeSelf();

        // The badge is detached separately because it sits in the status sheet, not under the
        // sprite.
        if(mBadge!=null) {
            mBadge.removeFromParentAndCleanup(true);
            mBadge = null;
        }
    }

    public void setDelegate(MapTouchDelegate aDelegate) {
        mDelegate = aDelegate;
    }
}
