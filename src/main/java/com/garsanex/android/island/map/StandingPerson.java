/*
 * A map figure that stays at one spot and can show one quest info badge over its sprite, either
 * still or pulsing. The constructor registers the figure as clickable, and each badge is added to
 * the "map" graphics node and registered with the logic map as both a clickable and a secondary
 * object. removeBadge undoes all three steps. A tap on the badge calls click() only while the
 * placing layer is in mode 0. isClicked grows the hit box upward so that it also covers the badge,
 * and subclasses override click().
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class StandingPerson extends MapObject implements ClickableObject {

    /**
     * The current badge, or null when none is shown; both add methods do nothing while it is set,
     * so there is at most one badge at a time.
     */
    public ClickableImage mBadge;
    /**
     * Extra badge offsets; they are read only when a badge is created, so set them before calling
     * addBadge or addPulseBadge.
     */
    public int mBadgeOffsetX=0;
    public int mBadgeOffsetY=0;

    public StandingPerson(LogicMap map, String name) {
        super(map, name);
        // Without this registration, touches on the map would never reach isClicked.
        map.getGraphicsMap().addClickableObject(this);
    }
    
    public void addBadge() {

        if( mBadge == null) {
            mBadge = new ClickableImage("quest_badge_info.png");

            // The badge forwards touches to the owner's click(), but only in placing mode 0, so
            // taps during placement are ignored.
            mBadge.setDelegate(new MapTouchDelegate() {
                public void onTouch() {
                    if( MapPlacingLayer.instance().mode() == 0) {
                        StandingPerson.this.click();
                    }
                }

                public void onShouldBeRemoved() { }
            });

            // Places the badge right of the sprite's middle and above its top with a 5-unit gap: a
            // sprite at (100,200) sized 40x60 with a 20-high badge and zero offsets gives (129,
            // 275).
            mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + (9+mBadgeOffsetX), spr.getPosition().y  + spr.getContentSizeRef().height + (mBadge.getContentSizeRef().height/2+5+mBadgeOffsetY));
            // Z-order 5 on the shared "map" node.
            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
            _map.getGraphicsMap().addClickableObject(mBadge, true);
            _map.addSecondaryObject(mBadge);
        }
    }

    public void addPulseBadge() {
        if( mBadge == null) {
            mBadge = new ClickableImage("quest_badge_info.png");

            mBadge.setDelegate(new MapTouchDelegate() {
                public void onTouch() {
                    if( MapPlacingLayer.instance().mode() == 0) {
                        StandingPerson.this.click();
                    }
                }

                public void onShouldBeRemoved() { }
            });

            // Same placement as addBadge but without the extra 5-unit gap: for the same example it
            // gives (129, 270).
            mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + (9+mBadgeOffsetX), spr.getPosition().y  + spr.getContentSizeRef().height + mBadge.getContentSizeRef().height/2+mBadgeOffsetY);
            CCScaleTo scaleUp = CCScaleTo.action(0.25f, 1.1f);
            CCScaleTo scaleDown = CCScaleTo.action(0.25f, 0.9f);
            // Grows to 1.1 and shrinks to 0.9, 0.25 s each, so one pulse lasts 0.5 s and repeats
            // until the badge is removed.
            CCRepeatForever pulse = CCRepeatForever.action(CCSequence.actions(scaleUp, scaleDown));
            mBadge.runAction(pulse);
            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
            _map.getGraphicsMap().addClickableObject(mBadge, true);
            _map.addSecondaryObject(mBadge);
        }
    }

    public void removeBadge() {
        if ( mBadge != null ) {
            // Cleanup also stops actions running on the badge, such as the pulse.
            mBadge.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            // Clearing the field lets a later add call create a new badge.
            mBadge = null;
        }
    }

	@Override
	public int size()
	{
		return 1;
	}

	@Override
	public void click()
	{

    }

    public boolean isClicked(CGPoint location)
    {
        CGPoint anchor = spr.getAnchorPoint();

        float width = spr.getContentSize().width;
        float height = spr.getContentSize().height;
        CGPoint coord = spr.getPosition();

        // Finds the sprite's lower-left corner from its anchor: position (100,200), anchor (0.5,0)
        // and width 40 give x=80, y=200.
        float x = coord.x - anchor.x * width;
        float y = coord.y - anchor.y * height;
        // With a badge, the box keeps the sprite's left and bottom edges, widens to the wider of
        // the two images and adds the badge height on top.
        if(mBadge != null){
            width = Math.max(width, mBadge.getContentSize().width);
            height += mBadge.getContentSize().height;
        }

        CGRect myRect = CGRect.make(x, y ,width,height);

        return myRect.contains(location.x, location.y);
    }

    @Override
    public boolean canDestroy() {
        return false;
    }
}
