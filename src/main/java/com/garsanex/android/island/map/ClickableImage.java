/*
 * A sprite loaded from an image file that the map can hit-test and click, and that joins the map's
 * per-frame update and reset cycle. Clicks and removals go to an optional MapTouchDelegate set
 * through setDelegate, and reset simply removes the sprite.
 */
package com.garsanex.android.island.map;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class ClickableImage extends CCSprite implements ClickableObject, MapSecondaryObject{

	private MapTouchDelegate mDelegate;
	
	public ClickableImage(String fileName) {
		super(fileName);
	}

	public ClickableImage(String fileName, boolean flag) {
		super(fileName, flag);
	}

	public void setDelegate(MapTouchDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public boolean isClicked(CGPoint p) {
		CGPoint op = getAnchorPoint();
		float cw = getContentSize().width;
		float ch = getContentSize().height;
		
		// The hit box is the content rectangle shifted back by the anchor. For example, with
		// anchor (0.5, 0.5), position (100, 50) and size 40x20, the box starts at (80, 40) and
		// covers 40x20.
		CGRect rc = CGRect.make(getPosition().x - op.x * cw, getPosition().y - op.y * ch, cw, ch);		
		
		return rc.contains(p.x, p.y);
	}

	@Override
	public void click() {
		if (null != mDelegate)
			mDelegate.onTouch();
	}

	@Override
	public void removeSelf() {
		// The delegate is told before the node leaves its parent, so it can still read the
		// sprite's state.
		if (null != mDelegate)
			mDelegate.onShouldBeRemoved();
		
		super.removeSelf();
	}
	
	// MapSecondaryObject
	@Override
	public void update(float dt) {
	}

	@Override
	public void reset() {
		removeSelf();		
	}

	@Override
	public void updatePerSecond() {
	}
}
