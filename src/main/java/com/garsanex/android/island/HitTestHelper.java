/*
 * Tests whether a point lies inside a circle or ellipse fitted to a sprite. It returns 0 or the
 * distance to the centre on a hit, and Float.MAX_VALUE on a miss or for a null sprite, so callers
 * can take the smallest result as the nearest hit.
 */
package com.garsanex.android.island;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class HitTestHelper {
	public static float hitTestSprite(CCSprite sprite, CGPoint point, boolean getDistance, boolean circleContainer) {
		float result = Float.MAX_VALUE;
		
		if(sprite == null)
			return result;
		
		if(circleContainer) {
			//TODO adjust with sprite rotation?
			CGPoint pos = sprite.getPosition();
			CGSize s = sprite.getContentSize();
			CGPoint centerPos = CGPoint.ccp(pos.x+s.width/2, pos.y+s.height/2);
			pos.x += s.width/2;
			pos.y += s.height/2;
			// The circle's radius is 0.7 of half the width, so the hit area is smaller than the
			// sprite.
			float radius = s.width/2*0.7f;
			if(CGPoint.ccpLengthSQ(CGPoint.ccpSub(pos, point)) < radius*radius) {
				if(getDistance)
					result = CGPoint.ccpDistance(point, centerPos);
				else
					result = 0.0f;
			}
		}
		else {		
			CGPoint pos = sprite.getPosition();
			CGSize s = sprite.getContentSize();
			//TODO adjust with sprite rotation?
			CGPoint centerPos = CGPoint.ccp(pos.x+s.width/2, pos.y+s.height/2);
			
			float a = s.width/2;
			float b = s.height/2;
			float xl = point.x-centerPos.x;
			float yl = point.y-centerPos.y;
			// Ellipse test with half the width and height as semi-axes. For a 100x50 sprite at
			// (0,0), the centre is (50,25), and the point (90,25) gives 40²/50² = 0.64, a hit at
			// distance 40.
			float t = (xl*xl)/(a*a) + (yl*yl)/(b*b);
			if(t <= 1.0f) {
				if(getDistance)
					result = CGPoint.ccpDistance(point, centerPos);
				else
					result = 0.0f;
			}
		}
		
		return result;
	}
}
