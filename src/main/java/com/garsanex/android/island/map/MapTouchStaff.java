/*
 * A walking map character that can carry a badge sprite above its head, and that can only be
 * clicked while it has one. A badge is built from a bitmap or from a frame or file name, anchored
 * bottom-centre one body height above the body sprite, and added to the status_layer sheet.
 * project keeps the badge in that place as the character moves. Each frame, update advances the
 * walk through step and flags the character for removal when the walk ends or throws. Each call to
 * setShouldBeRemoved also notifies the delegate, and removeSelf tears down the badge along with
 * the body.
 */
package com.garsanex.android.island.map;

import android.graphics.Bitmap;

import com.garsanex.android.island.Tourist;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class MapTouchStaff extends Tourist implements ClickableObject, MapSecondaryObject{
	protected CCSprite mBadge;
	protected MapTouchDelegate mDelegate;
	protected double mActiveTimeStamp;
	protected String mTag;
	
	public MapTouchStaff(LogicMap map, CGPoint coord, boolean shouldBeRemoved) {
		this(map, coord, shouldBeRemoved, -1);
	}

	public MapTouchStaff(LogicMap map, CGPoint coord, boolean shouldBeRemoved,
			int model) {
		super(map, coord, shouldBeRemoved, model);
	}

	public void setActiveTimeStamp(double activeTimeStamp){ mActiveTimeStamp = activeTimeStamp; }  
	public double getActiveTimestamp(){ return mActiveTimeStamp; }
	
	public String getTag() {
		return mTag;
	}

	public void setTag(String mTag) {
		this.mTag = mTag;
	}

	public void setBadgeFromBitmap(Bitmap badge, String id){
		if (null != mBadge)
			mBadge.removeFromParentAndCleanup(true);		
		
		// Any previous badge is detached and cleaned up first, so at most one badge exists.
		// Passing null just clears it.
		mBadge = null;
		
		if (null != badge)
		{
		    mBadge = CCSprite.sprite(badge, id);
		    mBadge.setAnchorPoint(CGPoint.make(0.5f, 0.0f));
		    
            // The badge's bottom-centre sits one body height above the body sprite's position. For
            // example, a sprite at (40, 60) with height 30 gets its badge at (40, 90).
            CGPoint pos = sprite.getPositionRef();        
            CGSize size = sprite.getContentSizeRef();
        
    		mBadge.setPosition(pos.x, pos.y + size.height);
    		
    		// The badge joins the status_layer sheet that matches its texture, not the body
    		// sprite. That is why project has to move it by hand and removeSelf has to remove it
    		// separately.
    		ServiceLocator.getGraphicsService().getSheetProvider("status_layer")
    		.getSpriteSheet(mBadge.getTexture()).addChild(mBadge);
		}
		
	}
	
	public void setBadge(String name){
		if (null != mBadge)
			mBadge.removeFromParentAndCleanup(true);
		
		mBadge = null;
		
        if (null != name)
        {
            // A name found in the shared sprite frame cache is used as a frame; otherwise it is
            // loaded as an image file.
            CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(name);

            if (null != frame)
                mBadge = CCSprite.sprite(frame);
            else
                mBadge = CCSprite.sprite(name);
            
            mBadge.setAnchorPoint(CGPoint.make(0.5f, 0.0f));
    		
            CGPoint pos = sprite.getPositionRef();        
            CGSize size = sprite.getContentSizeRef();
        
    		mBadge.setPosition(pos.x, pos.y + size.height);
    		
    		ServiceLocator.getGraphicsService().getSheetProvider("status_layer")
    		.getSpriteSheet(mBadge.getTexture()).addChild(mBadge);
        }
	}
	
	@Override
	protected void project()
	{
		super.project();
		
        // Applied again after every projection so the badge follows the body on screen.
        CGPoint pos = sprite.getPositionRef();        
        CGSize size = sprite.getContentSizeRef();
    
        if (null != mBadge)
        {
        	mBadge.setAnchorPoint(CGPoint.make(0.5f, 0.0f));
    		mBadge.setPosition(pos.x, pos.y + size.height);
        }
	}
	
	public CCSprite getBadge(){ return mBadge; }
	
	@Override
	protected void move(float dt)
	{
		super.move(dt);		
	}
	
	/**
	 * Returns true while the inherited step keeps walking. When that step returns false, the
	 * character is flagged for removal.
	 */
	public boolean step(float dt) {
		
		if (super.step(dt))
			return true;

		setShouldBeRemoved(true);
		return false;
	}
	
	@Override
	protected void onRotated(boolean rotate)
	{
	}
	
	public void showBadge(boolean visible){
		if (null != mBadge)
			mBadge.setVisible(visible);
	}
	
	// MapSecondaryObject
	@Override
	public void reset(){
		removeSelf();
	}
		
	@Override 
	public void updatePerSecond() {
	}
	
	@Override
	public void update(float dt) {
		// A false result from step, or any exception thrown while stepping, flags the character
		// for removal.
		try
		{
			boolean done = step(dt);
			
			if (!done)
				setShouldBeRemoved(true);
		}
		catch (Exception ex)
		{
			setShouldBeRemoved(true);
		}
	}
	
	//ClickableObject
	@Override
	public boolean isClicked(CGPoint p) {
		CGPoint op = sprite.getAnchorPointRef();
		float cw = sprite.getContentSize().width;
		float ch = sprite.getContentSize().height;
				
		float x = sprite.getPositionRef().x - op.x * cw;
		float y = sprite.getPositionRef().y - op.y * ch;
		
		// only staff with a badge can be clicked
		if (null != mBadge)
		{
			// The box starts at the body's lower-left corner, widens to the wider of body and
			// badge, and grows upward by the badge height. For example, a 20x30 body with a 24x16
			// badge gives a 24x46 box.
			cw = Math.max(cw, mBadge.getContentSizeRef().width);
			ch = ch + mBadge.getContentSizeRef().height;			
			
			CGRect rc = CGRect.make(x, y, cw, ch);		
			
			return rc.contains(p.x, p.y);
		}
		
		return false;
	}

	@Override
	public void click() {
		if (null != mDelegate)
			mDelegate.onTouch();
	}
	
	@Override
	public void setShouldBeRemoved(boolean shouldBeRemoved) {
		super.setShouldBeRemoved(shouldBeRemoved);
		
		// The delegate is notified whatever value is passed.
		if (null != mDelegate)
			mDelegate.onShouldBeRemoved();
	}

	@Override
	public void removeSelf() {
		super.removeSelf();
		
		// The badge sits on a separate sheet, so it is not removed along with the body and is
		// cleared here.
		if (null != mBadge)
		{
			mBadge.removeFromParentAndCleanup(true);
			mBadge = null;
		}
	}
	
	public void setDelegate(MapTouchDelegate delegate) {
		mDelegate = delegate;
	}
	
}
