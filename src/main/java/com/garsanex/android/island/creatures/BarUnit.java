/*
 * A bubble creature that wanders between free map cells and can carry a second node, barNode,
 * above its sprite, swapping which of the two is visible by x-scale. Construction picks a model,
 * placeRandomly gives the first one-point path, and each onArrived plans a path from the current
 * tile to a new free cell or marks the creature as waiting. attachBar, flip, resetFlip and
 * setBubbleImage share the flipped flag so that one of bubble and bar has x-scale 1 and the other
 * 0. syncSprite and removeSprite keep barNode following the sprite and leaving with it.
 */
package com.garsanex.android.island.creatures;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.a.d.m;
import org.cocos2d.h.g;
import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.m.f;

public class BarUnit extends BubbleCreature {
    private boolean large;
    private boolean active;
    private g barNode;
    /**
     * False means the bubble has x-scale 1 and the bar 0; true means the reverse.
     */
    private boolean flipped;
    private Building owner;

    public  BarUnit (IslandMap map, Building b, boolean large) {
        super(map, org.cocos2d.m.d.c(b.getTilePosition().x, b.getTilePosition().y), true);
        owner = b;
        this.large = large;
        // large is assigned first because defaultModelId reads it to choose the model list.
        setModel(defaultModelId());
    }

    /**
     * Takes an explicit model and the building's sprite position, and leaves owner unassigned.
     */
    public  BarUnit (IslandMap map, Building b, int modelId) {
        super(map, b.getMainSprite().getPosition(), true);
        large = true;
        setModel(modelId);
    }

    /**
     * Returns true only when a destination cell is found and setPath accepts a one-point path; if
     * setPath throws, false is returned without setting waiting.
     */
    public boolean placeRandomly() {
        ShortPoint dest = pickValidPoint();
        TileSelection path;
        if (dest != null) {
            try {
                path = new TileSelection();
                path.addPoint(dest);
                setPath(path);
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        else {
            setWaiting(true);
        }
        return false;
    }

    @Override
    protected int defaultModelId() {
        int[] choices = large ? new int[] {1, 2, 3, 4} : new int[] {7, 8};
        return choices[CommonUtils.randomInt(0, choices.length)];
    }

    /**
     * Tries findFreeCell up to 100 times and stops at the first cell whose grid type is 2. If no
     * try hits type 2, the last free cell found is returned; null comes back only when the very
     * first lookup finds nothing.
     */
    private ShortPoint pickValidPoint() {
        ShortPoint dest = null;
        for (int i = 0; i < 100; ++i) {
            ShortPoint cell = map.findFreeCell(true);
            if (cell == null)
                break;
            dest = cell;
            if (ServiceLocator.getGridState().getCellType(dest.x, dest.y) == 2)
                break;
        }
        return dest;
    }

    @Override
    public void onArrived() {
        ShortPoint dest = pickValidPoint();
        // Plans from the creature's current position, truncated to ints, to the new cell; a null
        // destination and a failed path search both lead to waiting.
        TileSelection path = dest == null ? null : map.findPathWithFlag((int) position.a, (int) position.b, dest.x, dest.y, 5, true);
        if (path != null)
            setPath(path);
        else
            setWaiting(true);
    }

    @Override
    public void swimAnimName() {
        super.swimAnimName();
    }

    public void setActive(boolean aIsWorking) {
        active = aIsWorking;
    }

    public boolean isActive() {
        return active;
    }

    public void attachBar(String aImageName) {
        // Any previous bar is removed first, so at most one bar node is attached.
        removeBar();
        if (aImageName != null) {
            // When the lookup by name yields a frame, the node is built from it; otherwise g.c is
            // given the name.
            h frame = i.a().c(aImageName);
            if (frame != null)
                barNode = g.a(frame);
            else
                barNode = g.c(aImageName);
            barNode.setAnchorPoint(org.cocos2d.m.d.a(0.5f, 0));
            barNode.setPosition(sprite.getContentSize().a / 2.0f, sprite.getContentSize().b);
            // Matches the bubble's state: with flipped false the bar gets x-scale 0 while the
            // bubble keeps 1.
            barNode.setScaleX(flipped ? 1.0f : 0.0f);
            barNode.setScaleY(1.0f);
            // The node goes into a batch node of the status_layer layer rather than under the
            // creature's sprite, which is why syncSprite repositions it.
            ServiceLocator.getResourceLoader().getLayer("status_layer").getBatchNode(barNode.p()).addChild(barNode);
        }
    }

    public void removeBar() {
        if (barNode != null)
            barNode.removeFromParentAndCleanup(true);
        barNode = null;
    }

    public g getBar() {
        return barNode;
    }

    public void flipAnimated() {
        flip(true);
    }

    public void flip(boolean animate) {
        // Does nothing, and leaves flipped unchanged, unless both bubble and bar exist. Example:
        // with flipped false, from is 1 and to is 0, so the bubble goes to x-scale 0, the bar goes
        // to 1, and flipped becomes true.
        if (bubble != null && barNode != null) {
            float from = flipped ? 0.0f : 1.0f;
            float to = flipped ? 1.0f : 0.0f;
            // Running actions are stopped first so that an earlier flip still in progress stops
            // changing the scales.
            bubble.stopAllActions();
            barNode.stopAllActions();
            if (animate) {
                // The animated branch passes the same end values to m.a with a 0.2 argument
                // instead of setting the scales directly.
                m bFlip = m.a(0.2f, to, 1.0f);
                m cFlip = m.a(0.2f, from, 1.0f);
                bubble.runAction(bFlip);
                barNode.runAction(cFlip);
            }
            else {
                bubble.setScaleX(to);
                bubble.setScaleY(1.0f);
                barNode.setScaleX(from);
                barNode.setScaleY(1.0f);
            }
            // Toggled at once, even while an animation may still be running.
            flipped = !flipped;
        }
    }

    /**
     * Restores the unflipped look, with bubble x-scale 1 and bar x-scale 0; skipped entirely when
     * either node is missing.
     */
    public void resetFlip() {
        if (bubble != null && barNode != null) {
            flipped = false;
            bubble.stopAllActions();
            barNode.stopAllActions();
            bubble.setScaleX(1.0f);
            bubble.setScaleY(1.0f);
            barNode.setScaleX(0.0f);
            barNode.setScaleY(1.0f);
        }
    }

    @Override
    public void setBubbleImage(String imgName) {
        super.setBubbleImage(imgName);
        if (bubble != null) {
            // A replaced bubble image gets the x-scale that matches flipped, so it does not
            // reappear while the bar is showing.
            float from = !flipped ? 1.0f : 0.0f;
            bubble.setScaleX(from);
            bubble.setScaleY(1.0f);
        }
    }

    @Override
    protected void syncSprite() {
        super.syncSprite();
        org.cocos2d.m.d pos = sprite.getPositionRef();
        f size = sprite.getContentSizeRef();
        // Puts the bar at the sprite's position raised by the sprite's content height, so it sits
        // on top of the sprite.
        if (barNode != null) {
            barNode.setAnchorPoint(org.cocos2d.m.d.a(0.5f, 0));
            barNode.setPosition(pos.a, pos.b + size.b);
        }
    }

    @Override
    public void removeSprite() {
        // The bar lives in another layer, so it has to be removed explicitly along with the
        // sprite.
        super.removeSprite();
        if (barNode != null) {
            barNode.removeFromParentAndCleanup(true);
            barNode = null;
        }
    }
    public boolean isLarge() {
        return large;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /**
     * Only clears the flag; unlike resetFlip, it leaves the bubble and bar scales as they are.
     */
    public void clearFlipped() {
        flipped = false;
    }
}
