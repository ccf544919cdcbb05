/*
 * Models a pier on another map that, like the main pier, stays fixed, cannot be paid for, upgraded
 * or destroyed, and owns one Boat. The boat is added as a secondary object at construction. It
 * becomes clickable and slides in on load only when the pier is working and the game service
 * reports isMapActive(2), and again on every repair call. There is no tutorial observer and no
 * special-event check, and needShowInfo returns false. Badges follow the same single-badge rule,
 * and removeBadge detaches the badge from the "map" node, the clickable list and the secondary
 * objects.
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.island.AnimationCache;
import com.garsanex.android.island.Boat;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CGRect;

public class PierBuildingMap3 extends Building {
    private Boat _boat = new Boat(_map);

    private ClickableImage mBadge;

    public PierBuildingMap3(LogicMap map, String name) {
        super(map, name);

        _map.addSecondaryObject(_boat);
    }

    @Override
    public void removeSelf() {
        // No observer is held here, so cleanup is left to Building.
        super.removeSelf();
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);
        // Both conditions are needed: a working pier on an inactive map gets no boat on load.
        if (_state == STATE_WORKING) {
            if (ServiceLocator.getGameService().isMapActive(2))
                addBoat();
        }
    }

    public boolean canPay() {
        return false;
    }

    public boolean canMove() {
        return false;
    }

    public boolean canDestroy() {
        return false;
    }

    public boolean canBeCleaned() {
        return false;
    }

    public boolean canWarehouseStore() {
        return false;
    }

    public boolean canBreak() {
        return false;
    }

    public boolean canUpgrade() {
        return false;
    }

    /**
     * Unlike the main pier, this leaves the boat's special flag untouched.
     */
    private void addBoat() {
        _map.addSecondaryObject(_boat);
        _map.getGraphicsMap().addClickableObject(_boat);
        _boat.slideIn();
    }

    public void onBroken() {
    }

    public void onRepaired() {
    }

    /**
     * A broken pier becomes working and may advance tutorial step 1. addBoat runs either way,
     * without the map-active check used on load.
     */
    public void repair() {
        if (_state == STATE_BROKEN)
        {
            setState(STATE_WORKING);
            if (TutorialController.sharedController().currentStep() == 1)
                TutorialController.sharedController().nextStep();
        }
        addBoat();
    }

    public int repairExp() {
        return 0;
    }

    public int repairCost() {
        return 0;
    }

    public String brokenName() {
        return "pier_3_broken";
    }

    public boolean needShowInfo() {
        return false;
    }

    public Boat getBoat() {
        return _boat;
    }

    public boolean hasBadge() {
        return (mBadge != null);
    }

    public ClickableImage getBadge() {
        return mBadge;
    }

    /**
     * Clearing mBadge after the three removals lets both badge setters call this unconditionally.
     */
    public void removeBadge() {
        if (mBadge != null) {
            ServiceLocator.getGraphicsService().getNode("map").removeChild(mBadge, true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            mBadge = null;
        }
    }

    /**
     * A null name only removes the current badge. Otherwise a looping animation is shown at (90,
     * 95) from the pier sprite, sized from its first frame and drawn at z-order 4.
     */
    public void setAnimatedBadge(String animName, MapTouchDelegate mapTouchDelegate)
    {
        removeBadge();

        if (animName != null) {
            mBadge = new ClickableImage("empty.png");
            mBadge.setDelegate(mapTouchDelegate);
            mBadge.setPosition(spr.getPosition().x + 90,spr.getPosition().y + 95 );

            CCAnimation animation = AnimationCache.sharedCache().animation(animName);
            CCAnimate animate = CCAnimate.action(animation);
            CGRect rect = animation.frames().get(0).getRect();
            mBadge.setContentSize(rect.size);
            mBadge.runAction(CCRepeatForever.action(animate));

            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 4);
            _map.getGraphicsMap().addClickableObject(mBadge, true);
            _map.addSecondaryObject(mBadge);
        }
    }

    /**
     * If the image fails to load, this logs and returns with no badge, because the old one was
     * already removed.
     */
    public void setBadge(String picName, boolean isTemp, MapTouchDelegate mapTouchDelegate) {
        removeBadge();

        if (picName != null) {
            try {
                if(isTemp) mBadge = new ClickableImage(picName, isTemp);
                else mBadge = new ClickableImage(picName);
            }
            catch(Exception e) {
                Log.e(getClass().getName(), "could not add pier badge: " + picName);
                return;
            }
            mBadge.setDelegate(mapTouchDelegate);
            mBadge.setPosition(spr.getPosition().x + 90,spr.getPosition().y + 95 );

            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 4);
            _map.getGraphicsMap().addClickableObject(mBadge, true);
            _map.addSecondaryObject(mBadge);
        }
    }
}
