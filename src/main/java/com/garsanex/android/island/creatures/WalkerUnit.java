/*
 * A creature spawned from a building that walks in stages counted by moveStep. The constructor
 * sends it to a free cell, the first arrival sends it to another free cell, and every later
 * arrival sends it to a random spot beside the owner building, with the badge bubble set from the
 * second such leg onward. A failed path search sets waiting and leaves moveStep unchanged.
 * setListener ties the creature's place in the map view's active creature list to whether it has a
 * listener.
 */
package com.garsanex.android.island.creatures;

import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

public class WalkerUnit extends BubbleCreature {
    Building owner;
    /**
     * Stays 0 until the first arrival plans a path, then becomes 1 and 2, and from there
     * alternates between 2 and 3.
     */
    private int moveStep;
    private String badgeImage = "badgeAgression.png";
    private String animationName = "invader_walk";

    public WalkerUnit (IslandMap map, Building b) {
        super(map, org.cocos2d.m.d.c(b.getTilePosition().x, b.getTilePosition().y), true);
        owner = b;
        initPath();
    }

    public WalkerUnit (IslandMap map, Building b, String anim) {
        super(map, b.getMainSprite().getPosition(), true);
        owner = b;
        animationName = anim;
        initPath();
    }

    public void setBadgeImage(String aImage) {
        badgeImage = aImage;
    }

    public String getBadgeImage() {
        return badgeImage;
    }

    /**
     * Does not advance moveStep, so the first onArrived still heads for a free cell.
     */
    private void initPath(){
        moveStep = 0;
        ShortPoint dest = pickValidPoint();
        if (dest != null) {
            TileSelection path;
            path = new TileSelection();
            path.addPoint(dest);
            setPath(path);
        }
        else {
            setWaiting(true);
        }
    }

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

    private TileSelection chooseNearbyPath() {
        int dx = 0;
        int dy = 0;
        int spread = owner.getSize();
        // Math.random is below 1, so choice runs from 0 to 3 and every branch is reachable.
        int choice = (int)(4 * Math.random());
        if (choice == 0) {
            dx = 0; dy = 0;
        }
        else if (choice == 1) {
            dx = 0; dy = spread + 1;
        }
        else if (choice == 2) {
            dx = spread + 1; dy = spread + 1;
        }
        else if (choice == 3) {
            dx = spread + 1; dy = 0;
        }
        // Example: an owner at tile (10, 10) with size 2 gives the targets (9, 9), (9, 12), (12,
        // 12) or (12, 9).
        int tx = owner.getTilePosition().x - 1 + dx;
        int ty = owner.getTilePosition().y - 1 + dy;
        return map.findPathWithFlag((int) position.a, (int) position.b, tx, ty, 5, true);
    }

    @Override
    protected String walkAnimName() {
        return animationName;
    }

    @Override
    public void onArrived() {
        TileSelection path = null;
        if (moveStep == 1) {
            path = chooseNearbyPath();
        }
        else if (moveStep > 1) {
            // Reset to 2 before the increment below, so the counter alternates between 2 and 3
            // instead of growing.
            moveStep = 2;
            path = chooseNearbyPath();
            // The badge is set only when no bubble exists, so a bubble set elsewhere is kept.
            if (bubble == null)
                setBubbleImage(badgeImage);
        }
        else {
            ShortPoint dest = pickValidPoint();
            path = dest == null ? null : map.findPathWithFlag((int) position.a, (int) position.b, dest.x, dest.y, 5, true);
        }
        if (path != null) {
            setPath(path);
            ++moveStep;
        }
        else {
            setWaiting(true);
        }
    }

    /**
     * Overrides the walk stage: passing 1 or more makes the next arrival head beside the owner
     * building, and passing 2 or more also adds the badge.
     */
    public void isMaleModel(int walkStep) {
        moveStep = walkStep;
    }

    @Override
    public void setListener(ArrivalListener aListener) {
        // listener is read before the super call, so the change is judged from the old value to
        // the new one. Null to non-null registers with the map view, non-null to null unregisters,
        // and other changes leave registration alone.
        boolean wasNull = (listener == null);
        super.setListener(aListener);
        if (aListener == null && !wasNull) {
            map.getMapView().removeActiveCreature(this);
        }
        else if (aListener != null && wasNull) {
            map.getMapView().addActiveCreature(this, true);
        }

    }
}
