/*
 * A wandering creature that can carry one bubble image, drawn above its sprite in the
 * "status_layer" group and moved back onto the sprite's top edge after every base sprite sync. Hit
 * tests cover sprite and bubble together. An ArrivalListener hears of arrival from swimAnimName
 * and of leaving from every setWaiting call, including those after a failed update.
 */
package com.garsanex.android.island.building2;

import android.graphics.Bitmap;

import com.garsanex.android.island.WanderTask;
import com.garsanex.android.island.services.ServiceLocator;

public class BubbleCreature extends WanderTask implements Hittable, Updatable {
    /**
     * Optional; every callback is skipped while it is null.
     */
    protected ArrivalListener listener;
    /**
     * At most one bubble exists: both setters and removeSprite detach the previous one and null
     * this field first.
     */
    protected org.cocos2d.h.g bubble;
    protected String text;
    protected double distance;

    public BubbleCreature(IslandMap islandController, org.cocos2d.m.d center, boolean idleStart) {
        this(islandController, center, idleStart, -1);
    }

    public BubbleCreature(IslandMap islandController, org.cocos2d.m.d center, boolean idleStart, int layer) {
        super(islandController, center, idleStart, layer);
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Returns the value last given to setDistance, unchanged.
     */
    public double advanceWaypoint() {
        return distance;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Detaches any current bubble first, so a null bitmap just leaves the creature without one.
     * The new bubble is placed from the sprite's current position and height, so the sprite must
     * exist before this is called.
     */
    public void setBubbleBitmap(Bitmap bitmap, String tag) {
        if (bubble != null) {
            bubble.removeFromParentAndCleanup(true);
        }
        bubble = null;
        if (bitmap != null) {
            bubble = org.cocos2d.h.g.a(bitmap, tag);
            bubble.setAnchorPoint(org.cocos2d.m.d.a(0.5f, 0.0f));
            org.cocos2d.m.d pos = sprite.getPositionRef();
            org.cocos2d.m.f size = sprite.getContentSizeRef();
            // Place the bubble on top of the creature's sprite
            bubble.setPosition(pos.a, pos.b + size.b);
            ServiceLocator.getResourceLoader().getLayerGroup("status_layer").getChildLayer(bubble.p()).addChild(bubble);
        }
    }

    public void setBubbleImage(String res) {
        if (bubble != null) {
            bubble.removeFromParentAndCleanup(true);
        }
        bubble = null;
        // A null name only clears the bubble; otherwise the bubble is placed and layered as in
        // setBubbleBitmap.
        if (res != null) {
            // Prefer a cached sprite frame, fall back to loading the file
            org.cocos2d.h.h tri = org.cocos2d.h.i.a().c(res);
            if (tri != null) {
                bubble = org.cocos2d.h.g.a(tri);
            } else {
                bubble = org.cocos2d.h.g.c(res);
            }
            bubble.setAnchorPoint(org.cocos2d.m.d.a(0.5f, 0));
            org.cocos2d.m.d pos = sprite.getPositionRef();
            org.cocos2d.m.f size = sprite.getContentSizeRef();
            bubble.setPosition(pos.a, pos.b + size.b);
            ServiceLocator.getResourceLoader().getLayerGroup("status_layer").getChildLayer(bubble.p()).addChild(bubble);
        }
    }

    @Override
    protected void syncSprite() {
        super.syncSprite();
        org.cocos2d.m.d pos = sprite.getPositionRef();
        org.cocos2d.m.f size = sprite.getContentSizeRef();
        // Runs after the base sync so the bubble follows the sprite's new position.
        if (bubble != null) {
            bubble.setAnchorPoint(org.cocos2d.m.d.a(0.5f, 0.0f));
            bubble.setPosition(pos.a, pos.b + size.b);
        }
    }

    @Override
    protected void move(float dt) {
        super.move(dt);
    }

    @Override
    protected void onFacingChanged(boolean facing) {
        if (bubble != null) {
        }
    }

    @Override
    public boolean update(float dt) {
        boolean updated = true;
        // A false result from the base update puts the creature into waiting, which also notifies
        // the listener of leaving.
        if (!super.update(dt)) {
            setWaiting(true);
            updated = false;
        }
        return updated;
    }

    @Override
    public void updateFrame() {
        removeSprite();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void update2(float dt) {
        // Any exception from the update is swallowed and handled like a failed step: the creature
        // goes into waiting.
        try {
            if (!update(dt)) {
                setWaiting(true);
            }
        } catch (Exception e) {
            setWaiting(true);
        }
    }

    @Override
    public boolean containsPoint(org.cocos2d.m.d pt) {
        // The box starts at the position minus the anchor fraction of w, and of h for the bottom.
        // Example: w 32, h 54, anchor fractions 0.5 and 0 at 100,200 give left 84 and bottom 200;
        // with a 40 by 20 bubble the box is 40 wide and 74 tall.
        org.cocos2d.m.d sa = sprite.getAnchorPointRef();
        float w = sprite.getContentSize().a;
        float h = sprite.getContentSize().b;
        float spriteLeft = sprite.getPositionRef().a - sa.a * w;
        float spriteBottom = sprite.getPositionRef().b - sa.b * h;
        // Stays false when there is no bubble, so a bare sprite is never hit.
        boolean contains = false;
        // Hit area covers the sprite together with the bubble above it
        if (bubble != null) {
            contains = org.cocos2d.m.e.a(spriteLeft, spriteBottom, Math.max(w, bubble.getContentSizeRef().a), h + bubble.getContentSizeRef().b).a(pt.a, pt.b);
        }
        return contains;
    }

    @Override
    public void swimAnimName() {
        if (listener != null) {
            listener.onArrive();
        }
    }

    @Override
    public void setWaiting(boolean wating) {
        // Calls onLeave on every call, whatever the flag's value.
        super.setWaiting(wating);
        if (listener != null) {
            listener.onLeave();
        }
    }

    @Override
    public void removeSprite() {
        // The bubble sits in the status layer rather than under the sprite, so it is removed
        // separately; nulling it keeps containsPoint and the setters away from a detached node.
        super.removeSprite();
        if (bubble != null) {
            bubble.removeFromParentAndCleanup(true);
            bubble = null;
        }
    }

    public void setListener(ArrivalListener listener) {
        this.listener = listener;
    }

}
