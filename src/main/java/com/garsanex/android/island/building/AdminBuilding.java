/*
 * Models the fixed administration building, whose level picks the sprite variant, the upgrade cost
 * and time, and the island's staff count. These values come from integer arrays parsed out of the
 * building's info map in the constructor. A single buff bubble, kept in a static field and so
 * shared by every instance, is redrawn when a buff completes or the map loads, and removed when a
 * new game starts. Each upgrade adds staff through the staff manager and swaps the sprite.
 * Restoring from a saved dictionary also swaps the sprite, so the loaded level shows the matching
 * art.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.Converter;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementCounters;
import com.garsanex.android.island.BuffBubble;
import com.garsanex.android.island.FeatureFlags;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.map.GameMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdminBuilding extends Building {
    /**
     * Static, so at most one bubble exists across all instances; showing it from any instance
     * first removes the previous one.
     */
    protected static BuffBubble sBuffBubble;
    /**
     * Shift added to the bubble's computed position; with y at zero the bubble sits exactly on the
     * sprite's top edge.
     */
    protected CGPoint mBubbleOffset = CGPoint.ccp(5.0F, 0.0F);
    float mDensity = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    private ArrayList<Integer> mStaffData;
    private ArrayList<Integer> mUpgradeCosts;
    private ArrayList<Integer> mUpgradeTimes;
    private NotificationObserver mBuffCompleteObserver;
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mNewGameObserver;

    public AdminBuilding(GameMap map, String type) {
        super(map, type);
        // The observers added below are removed in detach().
        setSpriteRange(52, 57);
        map.registerBuilding(this);
        // Staff gained per level, with level 1 stored at position 0; see getStaffForLevel.
        mStaffData = Converter.parseIntArray((String) mInfo.get("array_staff_data"));
        // Indexed by the current level; both getUpgradeCost and getTotalUpgradeCost read this
        // list.
        mUpgradeCosts = Converter.parseIntArray((String) mInfo.get("upgrade_cost_data"));
        mUpgradeTimes = Converter.parseIntArray((String) mInfo.get("upgrade_time_data"));
        mBuffCompleteObserver = new NotificationObserver("NotifyAdminBuffComplete") {
            @Override
            public void onNotify(Object sender, Object data) {
                AdminBuilding.this.refreshBuffBubble();
            }
        };
        NotificationCenter.getInstance().addObserver(mBuffCompleteObserver);
        mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onNotify(Object sender, Object data) {
                AdminBuilding.this.refreshBuffBubble();
            }
        };
        NotificationCenter.getInstance().addObserver(mMapLoadedObserver);
        mNewGameObserver = new NotificationObserver("ActionNewGame") {
            @Override
            public void onNotify(Object sender, Object data) {
                AdminBuilding.this.removeBuffBubble();
            }
        };
        NotificationCenter.getInstance().addObserver(mNewGameObserver);
    }

    @Override
    public void detach() {
        super.detach();
        NotificationCenter.getInstance().removeObserver(mBuffCompleteObserver);
        NotificationCenter.getInstance().removeObserver(mMapLoadedObserver);
        NotificationCenter.getInstance().removeObserver(mNewGameObserver);
    }

    @Override
    public void fromDictionary(HashMap<String, Object> map) {
        super.fromDictionary(map);
        updateSprite();
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isSellable() {
        return false;
    }

    @Override
    public int getMaxLevel() {
        return 85;
    }

    @Override
    public boolean isUpgradable() {
        // Blocked at the level cap of 85 or whenever the global feature flag disallows upgrades.
        return mLevel < getMaxLevel() && FeatureFlags.getInstance().isUpgradeAllowed();
    }

    @Override
    public int getUpgradeCost() {
        // The entry at the current level is the price of the next step, so at level 3 the fourth
        // value is charged.
        return mUpgradeCosts.get(mLevel).intValue();
    }

    @Override
    public int getUpgradeTime() {
        // The base time is divided by the game speed factor and truncated, so 100 at factor 3.0
        // gives 33.
        return (int) (mUpgradeTimes.get(mLevel).intValue() / ServiceLocator.getGame().getSpeedFactor());
    }

    public int getStaffForLevel(int level) {
        // Levels start at 1 while the list starts at 0, so level must be at least 1.
        return mStaffData.get(level - 1).intValue();
    }

    public int getStaffCount() {
        // The building counts as 10 staff at level 0, before any per-level additions.
        int staff = 10;
        for (int level = 1; level <= mLevel; level++) {
            staff += getStaffForLevel(level);
        }
        // The percentage bonus scales the summed staff and the result is truncated, then the flat
        // bonus is added and truncated again. For example, base 17 with a 10 percent bonus gives
        // 18, and a flat 2 makes it 20.
        return (int) ((float) (int) ((ServiceLocator.getBonusManager().getPercent("global_staff") / 100.0F + 1.0F) * staff)
                + ServiceLocator.getBonusManager().getValue("global_staff_add", "add"));
    }

    @Override
    public void onUpgraded() {
        super.onUpgraded();
        // Only the newly reached level's staff is added, scaled by the percentage bonus; the flat
        // bonus is not applied here, since getStaffCount adds it to the total.
        int staff = (int) (getStaffForLevel(mLevel) * (ServiceLocator.getBonusManager().getPercent("global_staff") / 100.0F + 1.0F));
        // Records the level just reached as the counter value.
        AchievementCounters.getInstance().add(mLevel, "count_admin_upgrade_level");
        ServiceLocator.getStaffManager().addStaff(staff);
        updateSprite();
    }

    @Override
    public String getTitleName() {
        return getSpriteNameForLevel();
    }

    public String getSpriteNameForLevel() {
        int level = super.getLevel();
        String name = "";
        // Bands of twenty levels pick the art: 0–19, 20–39, 40–59 and 60–85. Any level above 85
        // leaves the name empty.
        if (level < 20) {
            name = "admin";
        } else if (level >= 20 && level < 40) {
            name = "admin_02";
        } else if (level >= 40 && level < 60) {
            name = "admin_03";
        } else if (level >= 60 && level <= 85) {
            name = "admin_04";
        }
        return name;
    }

    public String getNextSpriteName() {
        int level = super.getLevel();
        // At the cap the current level is used, so level 85 still reports the final variant rather
        // than an empty name.
        if (level != 85) {
            level++;
        }
        return level < 20 ? "admin"
                : level >= 20 && level < 40 ? "admin_02"
                : level >= 40 && level < 60 ? "admin_03" : level >= 60 && level <= 85 ? "admin_04" : "";
    }

    @Override
    public String getImageName() {
        return getSpriteNameForLevel();
    }

    private void updateSprite() {
        setSpriteName(getSpriteNameForLevel());
    }

    @Override
    public long getTotalUpgradeCost() {
        int total = 0;
        for (int level = 0; level < mLevel; level++) {
            total += mUpgradeCosts.get(level).intValue();
        }
        return total;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    @Override
    public boolean isStorable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    public void showBuffBubble() {
        // Clears any existing bubble first, so repeated calls never stack bubbles.
        removeBuffBubble();
        String[] images = {"admin_buff_bubble_left.png", "admin_buff_bubble_fill.png", "admin_buff_bubble_center.png",
                "admin_buff_bubble_right.png"};
        HashSet<String> buffs = ServiceLocator.getProfile().getBuffs().getActiveBuffs();
        // With no active buffs, the old bubble stays removed and nothing new is drawn.
        if (buffs != null && buffs.size() > 0) {
            // Each buff icon takes 18 units plus padding on both sides, so three buffs give 54
            // plus twice the padding.
            int width = buffs.size() * 18 + BuffBubble.PADDING * 2;
            sBuffBubble = new BuffBubble(images, width, buffs);
            sBuffBubble.setTag(1);
            sBuffBubble.setAnchorPoint(0.5F, 0.5F);
            sBuffBubble.setScale(1.0F);
            // Horizontally, the bubble is offset from the sprite by half the sprite width plus
            // half the bubble's content width, minus half the computed width. Vertically, it sits
            // at the sprite's top plus the offset.
            sBuffBubble.setPosition(mSprite.getPosition().x + mSprite.getContentSizeRef().width / 2.0F + sBuffBubble.getContentSizeRef().width / 2.0F + mBubbleOffset.x
                    - width / 2, mSprite.getPosition().y + mBubbleOffset.y + mSprite.getContentSizeRef().height);
            CCNode mapLayer = ServiceLocator.getSceneManager().getLayer("map");
            sBuffBubble.setVertexZ(99.0F);
            // The three registrations here (map layer, depth sorter and annotation list) are each
            // undone in removeBuffBubble.
            mapLayer.addChild(sBuffBubble, 5);
            mMap.getDepthSorter().add(sBuffBubble, true);
            mMap.addAnnotation(sBuffBubble);
            Log.e("buffs", "addAnnotation");
        }
    }

    public void removeBuffBubble() {
        if (sBuffBubble != null) {
            sBuffBubble.removeFromParentAndCleanup(true);
            mMap.getDepthSorter().remove(sBuffBubble);
            mMap.removeAnnotation(sBuffBubble);
            // Clearing the static field lets the next showBuffBubble start fresh.
            sBuffBubble = null;
        }
    }

    private void refreshBuffBubble() {
        // Redraws only in map mode 0; in other modes an existing bubble is left as it is.
        if (ServiceLocator.getGame().getMapMode() == 0) {
            showBuffBubble();
        }
    }
}
