/*
 * Base for map buildings with an activated flag: before activation a click reports the building's
 * quest activator as launched to the quest service, after activation it runs the subclass's
 * activatedClick. The constructor creates and registers that activator unless guest mode is on, in
 * which case the activator stays null and unactivated clicks do nothing. The flag is saved and
 * restored through the dictionary. An optional clickable badge image sits above the building
 * sprite. It is hidden while the building is relocated and repositioned when relocation ends.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

public abstract class ActivatingBuilding extends Building {
    public static final String DEFAULT_BADGE = "quest_badge_info.png";

    protected CGPoint mBadgeOffset = CGPoint.zero();
    protected boolean mIsActivated;
    protected ClickableImage mBadge;
    protected QuestActivator activator;

    private String questBadgeName;

    /**
     * Falls back to DEFAULT_BADGE until setQuestBadgeName gives a non-null name; the name is read
     * only when the badge is created, so set it before addBadge or addPulseBadge.
     */
    private String getBadgeName(){
        if (questBadgeName != null){
            return questBadgeName;
        }
        return DEFAULT_BADGE;
    }

    public void setQuestBadgeName(String badgeName){
        questBadgeName = badgeName;
    }

    public ActivatingBuilding(LogicMap map, String name) {
        super(map, name);

        // Guest mode skips this, leaving activator null, which onClick checks before reporting a
        // launch.
        if (!mIsActivated && !ServiceLocator.getGameService().isGuestMode()) {
            activator = createActivator();
            ServiceLocator.getQuestService().registerActivator(activator);
        }
    }

    @Override
    public void onClick() {

        // In guest mode clicks are dropped unless the subclass opts in through
        // canBeClickedInGuestMode.
        if (ServiceLocator.getGameService().isGuestMode() && !canBeClickedInGuestMode()){
            return;
        }

        if (mIsActivated) {
            activatedClick();
        } else {
            if (activator != null) {
                ServiceLocator.getQuestService().activatorLaunched(activator.getName());
            }
        }
    }

    public abstract void activatedClick();

    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> dict = super.dictionary();
        dict.put("isActivated", mIsActivated);
        return dict;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);
        // A dictionary without the key keeps the current flag, so older saves load as not
        // activated unless already set.
        if (dict.containsKey("isActivated")) {
            // Assumes the stored value is a Boolean, as written by dictionary().
            mIsActivated = (Boolean) dict.get("isActivated");
        }
    }

    public ClickableImage badge() {
        return mBadge;
    }

    public void addBadge() {
        // Creating only when no badge exists keeps repeated calls from stacking images.
        if (mBadge == null) {
            addStaticBadge();
        }
    }

    protected void addStaticBadge() {
        mBadge = new ClickableImage(getBadgeName());
        mBadge.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                // only react while the placing layer is idle
                if (MapPlacingLayer.instance().mode() == 0) {
                    ActivatingBuilding.this.onClick();
                }
            }

            @Override
            public void onShouldBeRemoved() {

            }
        });

        // Worked example: sprite x 100 and width 60, badge width 20, zero offset gives x = 100 +
        // 30 + 10 = 140, and y is the sprite's y plus its height.
        mBadge.setPosition(
                spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeOffset.x,
                spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
        // The badge is registered in three places (map node at z-order 5, clickable objects,
        // secondary objects), and removeBadge undoes all three.
        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);
    }

    public void addPulseBadge() {
        // An existing static badge is left as is and never starts pulsing; only a newly created
        // one does.
        if (mBadge == null) {
            addStaticBadge();

            CCScaleTo growBadge = CCScaleTo.action(0.25f, 1.1f);
            CCScaleTo shrinkBadge = CCScaleTo.action(0.25f, 0.9f);

            CCSequence sequenceBadge = CCSequence.actions(growBadge, shrinkBadge);

            // Scale eases to 1.1 then 0.9, 0.25 s each, so one pulse cycle lasts 0.5 s and repeats
            // until the badge is removed.
            mBadge.runAction(CCRepeatForever.action(sequenceBadge));
        }
    }

    public void removeBadge() {
        if (mBadge != null) {
            mBadge.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            // Clearing the reference lets addBadge or addPulseBadge create a new badge later.
            mBadge = null;
        }
    }

    @Override
    public void onRelocateEnded() {
        if (mBadge != null) {
            mBadge.setVisible(true);
            updateBadgePos();
        }
    }

    @Override
    public void onRelocateBegan() {
        if (mBadge != null) {
            // The badge position is recomputed only when relocation ends, so it is hidden while
            // the sprite moves.
            mBadge.setVisible(false);
        }
    }

    protected void updateBadgePos() {
        if (mBadge != null) {
            // Same formula as in addStaticBadge; keep the two in step.
            mBadge.setPosition(
                    spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeOffset.x,
                    spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
        }
    }

    /**
     * Called from the constructor, so subclass field initializers have not run yet when this
     * executes.
     */
    protected abstract QuestActivator createActivator();

    @Override
    public boolean needShowInfo() {
        return false;
    }

}
