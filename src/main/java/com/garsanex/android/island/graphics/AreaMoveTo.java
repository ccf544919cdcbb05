/*
 * Moves a node the way a plain move action does, but on each update hides the node while it lies
 * beyond a fixed area corner and shows it otherwise.
 */
package com.garsanex.android.island.graphics;

import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.types.CGPoint;

public class AreaMoveTo extends CCMoveTo {

	private float mDelay;
	private CGPoint mAreaPosition;
	
	protected AreaMoveTo(float duration, CGPoint position, CGPoint areaPosition, float delay) {
		super(duration, position);
		mDelay = delay;
		mAreaPosition = areaPosition;
	}
	
	public static AreaMoveTo action(float duration, CGPoint position, CGPoint areaPosition, float delay) {
		return new AreaMoveTo(duration, position, areaPosition, delay);
	}
	
	@Override
	public void update(float dt) {
		// The test uses the position from before this step's move; either coordinate above the
		// area point hides the node.
		if (target.getPosition().y > mAreaPosition.y || target.getPosition().x > mAreaPosition.x) {
			target.setVisible(false);
		} else {
			target.setVisible(true);
		}
		super.update(dt);
	}
}
