/*
 * Puts a clickable image above a map object's sprite on the "map" node and registers it with the
 * current logic map, with an optional radial progress timer drawn over it. attachBadgeToBuilding
 * creates and places it. pulseBadge makes sure a badge with the wanted image exists and starts a
 * repeating scale pulse. setProgress drives the timer, and removeBadge and removeProgressBadge
 * take it down. While a timer exists the badge is tinted gray, and the color saved at attach time
 * is restored when the timer goes away.
 */
package com.garsanex.android.island.ui;

import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.CCProgressTimer;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class Badge {
	public static final int ACTION_PULSE_TAG = 1;
	private static final String TAG = "Badge";
	
	public static final int BADGE_TYPE_DEFAULT = 0;
	public static final int BADGE_TYPE_PROGRESS_RADIAL = 1;
	
	public static interface BadgeDelegate {
		public void onBadgeClick();
	}
	
	private ClickableImage mBadge;
	private CCProgressTimer mProgressTimer;
	private MapObject mMapObject;
	private BadgeDelegate mDelegate;
	private CGPoint mBadgeOffset = CGPoint.make(0.0f, 0.0f);
	
	private ccColor3B mBadgeColor;
	
	LogicMap mMap;
	
	public Badge(MapObject mapObject, BadgeDelegate delegate) {
		mMap  = ServiceLocator.getGameService().getCurrentMap();
		mMapObject = mapObject;
		mDelegate = delegate;
	}

	public void attachBadgeToBuilding(String imageSrc, int badgeType) {
		mBadge = new ClickableImage(imageSrc);
		mBadge.setUserData(imageSrc);
		mBadge.setDelegate(new MapTouchDelegate() {
			@Override
			public void onTouch() {
				// only react while the placing layer is in its default mode
				if (MapPlacingLayer.instance().mode() == MapPlacingLayer.MODE_NONE) {
					if (mDelegate != null) {
						mDelegate.onBadgeClick();
					}
				}
			}

			@Override
			public void onShouldBeRemoved() {
				removeProgressBadge();
			}
		});
		
		// Example: a sprite at (100, 50), 40 wide and 60 high, with a badge 20 wide and a zero
		// offset, gives (130, 110). setBadgeOffset only counts if it is called before this.
		float x = mMapObject.spr.getPosition().x + mMapObject.spr.getContentSizeRef().width/2.0f + mBadge.getContentSizeRef().width/2.0f + mBadgeOffset.x;
		float y = mMapObject.spr.getPosition().y + mBadgeOffset.y + mMapObject.spr.getContentSizeRef().height;
		mBadge.setPosition(x, y);
		
		CCNode map_node = ServiceLocator.getGraphicsService().getNode("map");
		mMap.getGraphicsMap().addClickableObject(mBadge, true);
		mMap.addSecondaryObject(mBadge);

		// The color is saved before the gray tint so removeProgressBadge can restore it.
		mBadgeColor = mBadge.getColor();
		if (badgeType == BADGE_TYPE_PROGRESS_RADIAL) {
			mProgressTimer = CCProgressTimer.progress(imageSrc);
			mProgressTimer.setType(CCProgressTimer.kCCProgressTimerTypeRadialCW);
			mProgressTimer.setPercentage(0.0f);
			mProgressTimer.setPosition(x, y);
			// The timer sits at z 6, above the badge at z 5, starts at 0 percent and uses the
			// badge's own image.
			map_node.addChild(mProgressTimer, 6);
			
			mBadge.setColor(ccColor3B.ccc3(128, 128, 128));
		}
		
		map_node.addChild(mBadge, 5);
	}
	
	/**
	 * Removes the badge from the map node, the clickable registry and the secondary objects, then
	 * removes the timer; a second call finds both fields null and does nothing.
	 */
	public void removeBadge() {
		if (mBadge != null) {
			mBadge.removeFromParentAndCleanup(true);
			CCNode map_node = ServiceLocator.getGraphicsService().getNode("map");
			map_node.removeChild(mBadge, true);
			mMap.getGraphicsMap().removeClickableObject(mBadge);
			mMap.removeSecondaryObject(mBadge);
			
			mBadge = null;
		}
		
		removeProgressBadge();
	}
	
	public void removeProgressBadge() {
		if (mProgressTimer != null) {
			mProgressTimer.removeFromParentAndCleanup(true);
			mProgressTimer = null;
			CCNode map_node = ServiceLocator.getGraphicsService().getNode("map");
			map_node.removeChild(mProgressTimer, true);
			
			if (mBadge != null && mBadgeColor != null) {
				mBadge.setColor(mBadgeColor);
			}
		}
	}
	
	public void setBadgeOffset(CGPoint offset) {
		mBadgeOffset = offset;
	}
	
	/**
	 * All actions are stopped first so pulses do not stack. One cycle takes 0.5 s: scale to 1.1
	 * over 0.25 s, then to 0.9 over 0.25 s. The tag lets stopPulse stop just this action.
	 */
	public void pulseBadge() {
		if (mBadge != null) {
			mBadge.stopAllActions();
			
			CCAction action = CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f)));
			action.setTag(ACTION_PULSE_TAG);
			mBadge.runAction(action);
		}
	}
	
	public void pulseBadge(String imageSrc, int badgeType) {
		if (mBadge == null) {
			attachBadgeToBuilding(imageSrc, badgeType);
		} else {
			// userData holds the image path, so a new path rebuilds the badge; the same path with
			// a different badgeType keeps the existing badge.
			if (!mBadge.getUserData().equals(imageSrc)) {
				removeBadge();
				attachBadgeToBuilding(imageSrc, badgeType);
			}
		}
		
		mBadge.stopAllActions();
		
		CCAction action = CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f)));
		action.setTag(ACTION_PULSE_TAG);
		mBadge.runAction(action);
	}
	
	/**
	 * progress is a percentage. With removeWhenDone, a value of 100 or more removes the timer and
	 * restores the color; without it, the timer stays full. Without a timer the call is ignored.
	 */
	public void setProgress(float progress, boolean removeWhenDone) {
		if (mProgressTimer != null) {
			mProgressTimer.setPercentage(progress);
			if (removeWhenDone && progress >= 100.0f) {
				removeProgressBadge();
				if (mBadge != null && mBadgeColor != null) {
					mBadge.setColor(mBadgeColor);
				}
			}
		}
	}
	
	public void stopPulse() {
		if (mBadge != null) {
			// Stops only the pulse, leaving the badge at whatever scale it had reached.
			mBadge.stopAction(ACTION_PULSE_TAG);
		}
	}
	
	public void stopAllActions() {
		if (mBadge != null) {
			mBadge.stopAllActions();
		}
	}
	
	public ClickableImage getImage() {
		return mBadge;
	}
}
