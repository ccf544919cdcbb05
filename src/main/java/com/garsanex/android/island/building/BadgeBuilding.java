/*
 * Base class for buildings that start locked behind a quest and become activated later. Until
 * activation, a click opens the quest; afterwards it calls the subclass's onActivatedClick. The
 * activated flag is saved and restored under "isActivated". A tappable badge can be placed above
 * the sprite and registered with the map layer, depth sorter and annotations, then shown, hidden,
 * repositioned or removed.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.island.TouchHandler;
import com.garsanex.android.island.map.Badge;
import com.garsanex.android.island.map.BadgeListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.map.GameMap;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

import java.util.HashMap;

public abstract class BadgeBuilding extends Building {
    protected boolean mIsActivated;
    protected Badge mBadge;
    private String mBadgeImage;
    protected CGPoint mBadgeOffset = CGPoint.zero();
    protected Quest mQuest;

    public BadgeBuilding(GameMap map, String type) {
        super(map, type);
        // The quest is created and registered only for a building that is not yet activated and
        // only outside visit mode, so mQuest may stay null.
        if (!mIsActivated && !ServiceLocator.getGame().isVisitMode()) {
            mQuest = createQuest();
            ServiceLocator.getQuestManager().addQuest(mQuest);
        }
    }

    private String getBadgeImage() {
        // Falls back to the info badge image when none was set.
        return mBadgeImage != null ? mBadgeImage : "quest_badge_info.png";
    }

    public void setBadgeImage(String badgeImage) {
        this.mBadgeImage = badgeImage;
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void onClick() {
        // In visit mode a click does nothing unless the building allows visit-mode clicks.
        if (!ServiceLocator.getGame().isVisitMode() || isClickableInVisitMode()) {
            if (mIsActivated) {
                onActivatedClick();
            } else if (mQuest != null) {
                ServiceLocator.getQuestManager().showQuest(mQuest.getId());
            }
        }
    }

    @Override
    public HashMap<String, Object> toDictionary() {
        HashMap<String, Object> map = super.toDictionary();
        map.put("isActivated", mIsActivated);
        return map;
    }

    @Override
    public void fromDictionary(HashMap<String, Object> map) {
        super.fromDictionary(map);
        // If the key is absent, the current value is kept, which is false by default.
        if (map.containsKey("isActivated")) {
            mIsActivated = (Boolean) map.get("isActivated");
        }
    }

    public Badge getBadge() {
        return mBadge;
    }

    public void ensureBadge() {
        if (mBadge == null) {
            createBadge();
        }
    }

    protected void createBadge() {
        mBadge = new Badge(getBadgeImage());
        mBadge.setListener(new BadgeListener() {
            @Override
            public void onTap() {
                // Taps are forwarded only when the touch handler reports no active touches.
                if (TouchHandler.getInstance().getTouchCount() == 0) {
                    BadgeBuilding.this.onClick();
                }
            }

            @Override
            public void onRelease() {}
        });
        // Places the badge to the right of the sprite position by half of each width, at the
        // sprite's top, shifted by mBadgeOffset. updateBadgePosition uses the same formula and
        // must stay in step with it.
        mBadge.setPosition(mSprite.getPosition().x + mSprite.getContentSizeRef().width / 2.0F + mBadge.getContentSizeRef().width / 2.0F + mBadgeOffset.x,
                mSprite.getPosition().y + mBadgeOffset.y + mSprite.getContentSizeRef().height);
        ServiceLocator.getSceneManager().getLayer("map").addChild(mBadge, 5);
        mMap.getDepthSorter().add(mBadge, true);
        mMap.addAnnotation(mBadge);
    }

    public void showAnimatedBadge() {
        // An existing badge is left untouched, so a badge created earlier without animation never
        // starts pulsing here.
        if (mBadge == null) {
            createBadge();
            // Scales between 1.1 and 0.9, a quarter second each, repeated forever.
            CCSequence pulse = CCSequence.actions(CCScaleTo.action(0.25F, 1.1F),
                    CCScaleTo.action(0.25F, 0.9F));
            mBadge.runAction(CCRepeatForever.action(pulse));
        }
    }

    public void removeBadge() {
        if (mBadge != null) {
            // Undoes the three registrations made in createBadge.
            mBadge.removeFromParentAndCleanup(true);
            mMap.getDepthSorter().remove(mBadge);
            mMap.removeAnnotation(mBadge);
            mBadge = null;
        }
    }

    @Override
    public void showAnnotations() {
        if (mBadge != null) {
            mBadge.setVisible(true);
            // Recomputes the position from the current sprite and offset each time the badge is
            // shown.
            updateBadgePosition();
        }
    }

    @Override
    public void hideAnnotations() {
        if (mBadge != null) {
            mBadge.setVisible(false);
        }
    }

    protected void updateBadgePosition() {
        if (mBadge != null) {
            mBadge.setPosition(mSprite.getPosition().x + mSprite.getContentSizeRef().width / 2.0F + mBadge.getContentSizeRef().width / 2.0F + mBadgeOffset.x,
                    mSprite.getPosition().y + mBadgeOffset.y + mSprite.getContentSizeRef().height);
        }
    }

    protected abstract Quest createQuest();

    public abstract void onActivatedClick();
}
