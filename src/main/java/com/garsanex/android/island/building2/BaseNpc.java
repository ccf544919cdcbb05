/*
 * Supplies the shared behaviour of quest NPCs on the island map: a lazily created quest badge and
 * a hit test that covers it. The constructor adds the NPC to the map view. clearSprites and
 * mirrorSprites create the badge only while none exists, register it in three places and wire its
 * arrival callback to swimAnimName. hideBadge undoes those registrations and clears the field so a
 * later call can create the badge again. Subclasses override swimAnimName, which does nothing
 * here.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.services.ServiceLocator;

public class BaseNpc extends IslandObject implements Hittable {
    /**
     * Pixel offsets applied only when a badge is created; changing them later does not move an
     * existing badge.
     */
    public int badgeOffsetY = 0;
    public int badgeOffsetX = 0;

	/**
	 * Null whenever no badge is shown; both create methods test it so that a second badge is never
	 * added.
	 */
	public ClickableNode badge;

	public BaseNpc(final IslandMap grid, final String template) {
		super(grid, template);
		grid.getMapView().addObject(this);
	}

	public void clearSprites() {
		if (badge == null) {
			badge = new ClickableNode("quest_badge_info.png");
            badge.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    // swimAnimName runs only in placement mode 0, so arrivals during other
                    // placement modes are ignored.
                    if (PlacementController.getInstance().getMode() == 0) {
                        swimAnimName();
                    }
                }

                @Override
                public void onLeave() {

                }
            });
			// Centres the badge 9 units right of the sprite's horizontal middle and places it
			// above the sprite's top. Example: a sprite at (100, 200) with content 40 by 60, a
			// badge 20 high and zero offsets gives x = 100 + 20 + 9 = 129 and y = 200 + 60 + 10 +
			// 5 = 275.
			badge.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + 9 + badgeOffsetX,
							  sprite.getPosition().b + sprite.getContentSizeRef().b + badge.getContentSizeRef().b / 2 + 5 + badgeOffsetY);
			// The badge is added at z 5 to the map node, as a touch target and to MapLayer's node
			// list; hideBadge must undo all three.
			ServiceLocator.getResourceLoader().getNode("map").addChild(badge, 5);
			MapLayer.getTouchHandler().addTarget(badge, true);
            MapLayer.addNode(badge);
		}
	}

	@Override
	public void swimAnimName() { }

    public void mirrorSprites() {
        if (badge == null) {
            badge = new ClickableNode("quest_badge_info.png");
            badge.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    if (PlacementController.getInstance().getMode() == 0) {
                        swimAnimName();
                    }
                }

                @Override
                public void onLeave() {

                }
            });
            // Same position as in clearSprites but without the extra 5, so with the numbers given
            // there y is 270.
            badge.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + 9 + badgeOffsetX,
            		sprite.getPosition().b + sprite.getContentSizeRef().b + badge.getContentSizeRef().b / 2 + badgeOffsetY);
            org.cocos2d.a.d.n acts = org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.25f, 1.1f),
                    org.cocos2d.a.d.m.a(0.25f, 0.9f));
            // Only this variant gives the badge an action, built from two m.a steps of 0.25 each;
            // clearSprites attaches none.
            badge.runAction(org.cocos2d.a.a.c.a(acts));

            ServiceLocator.getResourceLoader().getNode("map").addChild(badge, 5);
            MapLayer.getTouchHandler().addTarget(badge, true);
            MapLayer.addNode(badge);
        }
    }

	public void hideBadge() {
		if (badge != null) {
			// Removes the node first, then unregisters it, then nulls the field so the next create
			// call builds a fresh badge.
			badge.removeFromParentAndCleanup(true);
			MapLayer.getTouchHandler().removeTarget(badge);
            MapLayer.removeNode(badge);
			badge = null;
		}
	}

    @Override
    public boolean containsPoint(final org.cocos2d.m.d point) {
        // The hit box starts at the sprite's lower-left corner, found by subtracting anchor times
        // size from the position. Example: position (100, 200), anchor (0.5, 0) and size 40 by 60
        // give x 80, y 200, 40 wide and 60 high. A 30 by 20 badge keeps the width at 40 and raises
        // the height to 80, so points up to y 280 count as hits.
        org.cocos2d.m.d anchorPointRef = sprite.getAnchorPoint();
        float w = sprite.getContentSize().a;
        float h = sprite.getContentSize().b;
        float x = sprite.getPosition().a - anchorPointRef.a * w;
        float y = sprite.getPosition().b - anchorPointRef.b * h;
        if (badge != null) {
            w = Math.max(w, badge.getContentSize().a);
            h += badge.getContentSize().b;
        }
        return org.cocos2d.m.e.a(x, y, w, h).a(point.a, point.b);
    }

	@Override
	public boolean isPlaceable() {
		return false;
	}

	@Override
	public int getSize() {
		return 1;
	}
}
