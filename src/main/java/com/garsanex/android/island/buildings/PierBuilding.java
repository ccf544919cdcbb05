/*
 * Models the pier as a fixed building that cannot be paid for, moved, destroyed, cleaned, stored,
 * broken or upgraded, and that owns one Boat shown beside it. The boat is registered as a
 * secondary map object at construction. addBoat then makes it clickable and slides it in once the
 * pier is working, either on load or after repair. A tutorial observer registered in the
 * constructor makes the pier blink with an arrow on step 1, and removeSelf must unregister it. At
 * most one badge exists at a time: it is added to the "map" node, the clickable list and the
 * secondary objects, and removeBadge undoes all three.
 */
package com.garsanex.android.island.buildings;

import android.util.Log;
import android.widget.LinearLayout;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AnimationCache;
import com.garsanex.android.island.Boat;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;

import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class PierBuilding extends Building {
    /**
     * Created once per pier and never reassigned, so getBoat returns this same instance.
     */
    private Boat _boat = new Boat(_map);

    /**
     * Current badge image, or null when none is shown; hasBadge and getBadge read it.
     */
    private ClickableImage mBadge;
    private NotificationObserver observer;

    public PierBuilding(LogicMap map, String name) {
        super(map, name);

        _map.addSecondaryObject(_boat);

        // The notification carries the new tutorial step as an Integer, and unboxing a null
        // argument would throw.
        observer = new NotificationObserver("NotifyTutorialStepChanged")
        {
            @Override
            public void onMessage(Object from, Object arg) {
                onNotifyTutorialStepChanged((Integer) arg);
            }
        };

        NotificationCenter.defaultCenter().addObserver(observer);
    }

    @Override
    public void removeSelf() {
        // Unregistering first stops the default center from calling back into a pier that has been
        // removed.
        NotificationCenter.defaultCenter().removeObserver(observer);
        super.removeSelf();
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);
        // Restores the boat only for a pier saved as working; a broken pier gets its boat on
        // repair.
        if (_state == STATE_WORKING)
            addBoat();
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

    private void checkForEvent() {
        // any of the special boat event flags makes the boat special
        int check = ServiceLocator.getGameService().specialFlags() & 0xf;
        // Only sets the flag; a zero result leaves any earlier setting as it was.
        if (check != 0)
            _boat.setSpecial(true);
    }

    /**
     * Makes the boat clickable on the graphics map and applies the event flag before starting its
     * slide-in.
     */
    private void addBoat() {
        _map.addSecondaryObject(_boat);
        _map.getGraphicsMap().addClickableObject(_boat);
        checkForEvent();
        _boat.slideIn();
    }

    public void onBroken() {
    }

    public void onRepaired() {
    }

    /**
     * Only a broken pier changes state, and the tutorial advances only while on step 1; addBoat
     * runs on every call, broken or not.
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
        return "pier_broken";
    }

    /**
     * On step 1 the arrow is offset by minus half the sprite height, so a sprite 100 tall gives an
     * offset of (0, -50); any other step turns blinking off.
     */
    public void onNotifyTutorialStepChanged(int step) {
        if (step == 1) {
            Helpers.enableBlinkNode(spr);
            _map.showArrow(this, CGSize.make(0, -spr.getContentSize().height/2));
        }
        else
            Helpers.disableBlinkNode(spr);
    }

    /**
     * Replaces the layout's views with the broken text only when broken; in any other state the
     * layout is left unchanged.
     */
    public void buildinginfo(BuildingWindowNew.TimeListener timeListener, LinearLayout layout) {
        if (_state == STATE_BROKEN) {
            layout.removeAllViews();
            layout.addView(constructTextView(Game.getStringById("brokenPierText"), "#733600", false));
        }
    }

    /**
     * Returns the broken-pier text plus a newline when broken, otherwise an empty string.
     */
    public String buildinfo(BuildingWindowNew.TimeListener timeListener) {
        StringBuilder b = new StringBuilder(200);

        if (_state == STATE_BROKEN) {
            b.append(CCDirector.sharedDirector().getActivity().getString(R.string.brokenPierText));
            b.append("\n");
        }
        return b.toString();
    }

    public boolean needShowInfo() {
        return (_state == STATE_BROKEN);
    }

    public Boat getBoat() {
        return _boat;
    }

    public boolean hasBadge() {
        return (mBadge != null);
    }

    public ClickableImage  getBadge() {
        return mBadge;
    }

    /**
     * Removes the badge from the node, the clickable list and the secondary objects, then clears
     * the field so hasBadge turns false.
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
     * Replaces any current badge, and a null name only removes it. Otherwise a placeholder image
     * loops the named animation, placed at (90, 95) from the pier sprite's position.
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
            // The first frame's rect sets the badge's content size.
            CGRect rect = animation.frames().get(0).getRect();
            mBadge.setContentSize(rect.size);
            mBadge.runAction(CCRepeatForever.action(animate));

            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 4);
            _map.getGraphicsMap().addClickableObject(mBadge, true);
            _map.addSecondaryObject(mBadge);
        }
    }

    /**
     * Places a still image the same way as the animated badge, and isTemp picks the two-argument
     * constructor. If construction throws, the error is logged and no badge remains, since
     * removeBadge already ran.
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
