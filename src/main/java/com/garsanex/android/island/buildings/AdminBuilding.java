/*
 * Administration building placed at (52, 57) and registered as the map's admin; its upgrade level
 * sets staff capacity, upgrade cost and time, and the sprite skin. Per-level staff, cost and time
 * tables are parsed from the building info in the constructor. Three notification observers are
 * added in the constructor and removed in removeSelf: buff completion and map load redraw the buff
 * annotation bubble, and a new game removes it. Destroying, breaking, cleaning, moving, paying and
 * warehouse storage are all refused, and buildinfo builds the info text from level, staff counts
 * and state.
 */
package com.garsanex.android.island.buildings;

import android.content.Context;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.BuffAnnotation;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class AdminBuilding extends Building {
    /**
     * Entry level-1 holds the staff gained on reaching that level.
     */
    private ArrayList<Integer> upgrade_staff_data;
    private ArrayList<Integer> upgrade_time_data;

    /**
     * Entry i is the cost of upgrading from level i to i+1, so the table needs an entry for every
     * level below MAX_LEVEL.
     */
    private ArrayList<Integer> upgrade_cost_data;

    private NotificationObserver mNotifyBuffComplete;
    private NotificationObserver mNotifyMapLoaded;
    private NotificationObserver mNotifyActionNewGame;

    private CCNode itemPanel;

    /**
     * Static, so every AdminBuilding shares one bubble and removeAnnotation on any instance clears
     * it.
     */
    protected static BuffAnnotation mBuffAnnotation;
    protected CGPoint mBadgeOffset = CGPoint.make(5, 0);
    public static final int MAX_LEVEL = 100;
    
	float scale=CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    
    
    public AdminBuilding(LogicMap map, String name) {
        super(map, name);
        setCoord(52, 57);
        map.setAdmin(this);

        // Each info value is expected to be a string of numbers; the cast fails on any other type.
        upgrade_staff_data = AndroidHelpers.parseStringToNumericArray((String)_info.get("array_staff_data"));
        upgrade_cost_data = AndroidHelpers.parseStringToNumericArray((String)_info.get("upgrade_cost_data"));
        upgrade_time_data = AndroidHelpers.parseStringToNumericArray((String)_info.get("upgrade_time_data"));

        // Completed buffs and a loaded map both lead to onBuffComplete, which redraws the bubble
        // only on map index 0.
        mNotifyBuffComplete = new NotificationObserver("NotifyAdminBuffComplete") {
            @Override
            public void onMessage(Object object, Object param) {
                onBuffComplete();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyBuffComplete);

        mNotifyMapLoaded = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object object, Object param) {
                onBuffComplete();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyMapLoaded);

        mNotifyActionNewGame = new NotificationObserver("ActionNewGame") {
            @Override
            public void onMessage(Object object, Object param) {
                removeAnnotation();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyActionNewGame);
    }

    @Override
    public void removeSelf() {
        super.removeSelf();
        // Removing the observers stops a removed building from still drawing or clearing the
        // shared bubble.
        NotificationCenter.defaultCenter().removeObserver(mNotifyBuffComplete);
        NotificationCenter.defaultCenter().removeObserver(mNotifyMapLoaded);
        NotificationCenter.defaultCenter().removeObserver(mNotifyActionNewGame);
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);
        // The skin depends on the loaded level, so the symbol is refreshed after the base class
        // restores it.
        updateSymbol();
    }

    @Override
    public int maxUpgradeLevel() {
        return MAX_LEVEL;
    }

    @Override
    public boolean canUpgrade() {
        // Upgrades stay locked during the tutorial even below the level cap.
        return _upgradeLevel < maxUpgradeLevel()
                && TutorialController.sharedController().isOver();
    }

    @Override
    public int upgradeCost() {
        return upgrade_cost_data.get(_upgradeLevel);
    }

    @Override
    public int upgradeTime() {
        // Time for the next upgrade divided by game speed and truncated; for example 600 at speed
        // 2 gives 300.
        return (int)(upgrade_time_data.get(_upgradeLevel)/ServiceLocator.getGameService().speed());
    }

    public int upgradeStaffCount(int level) {
        // Level is 1-based; level 0 would index -1 and throw.
        return upgrade_staff_data.get(level - 1);
    }

    public int effectiveStaff() {
        // Base staff of 10 plus each reached level's gain; for example gains 5 and 7 at level 2
        // give 22, which the percentage buff then scales and the additive buff then increases.
        int staff = 10;
        for (int i = 1; i <= _upgradeLevel; i++) {
            staff = staff + upgradeStaffCount(i);
        }
        staff = (staff * (1 + ServiceLocator.getBonuses().valueForBuffParam("global_staff")/100));
        staff = (staff + ServiceLocator.getBonuses().valueForBuffParam("global_staff_add", "add"));
        return staff;
    }

    @Override
    public void upgradeEnd() {
        super.upgradeEnd();

        // Only the newly reached level's gain, scaled by the percentage buff, goes to the map's
        // total staff; the additive buff is not applied here.
        int delta = upgradeStaffCount(_upgradeLevel);
        delta = (delta * (1+ServiceLocator.getBonuses().valueForBuffParam("global_staff")/100));

        AchievementsLogic.sharedLogic().setValue(_upgradeLevel, "count_admin_upgrade_level");

        ServiceLocator.getMapState().applyTotalStaff(delta);

        updateSymbol();
    }

    @Override
    public String workingName() {
        return buildingSkin();
    }

    public String buildingSkin() {
        // Skin bands: below 20 "admin", 20–39 "admin_02", 40–59 "admin_03", 60 and up "admin_04";
        // level 45 gives "admin_03".
        int level = super.upgradeLevel();

        if (level < 20) {
            return "admin";
        } else if (level >= 20 && level < 40) {
            return "admin_02";
        } else if (level >= 40 && level < 60) {
            return "admin_03";
        } else if (level >= 60) {
            return "admin_04";
        }

        return "";
    }
    
    public String buildingSkinNextLevel() {
        // Same bands as buildingSkin but for the next level, so 19 yields "admin_02"; level 85 is
        // used as is.
        int level = super.upgradeLevel();
        if (level==85) {
        	
        }
        else {
        level++;
        }
    
        if (level < 20) {
                return "admin";
            } else if (level >= 20 && level < 40) {
                return "admin_02";
            } else if (level >= 40 && level < 60) {
                return "admin_03";
            } else if (level >= 60) {
                return "admin_04";
            }
    
    return "";
    }

    @Override
    public String iconName() {
        return buildingSkin();
    }

    private void updateSymbol() {
        // Runs after loading and after each upgrade so the sprite follows the level bands.
        setSymbol(buildingSkin());
    }

    @Override
    public boolean canDestroy() {
         return false;
    }

    @Override
    public boolean canBreak() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean canPay() {
        return false;
    }

    @Override
    public long payedUpgradeCost() {

        long costs = 0;
        // Sums cost entries 0 to level-1; at level 3 that is the first three entries.
        for (int i=0; i < _upgradeLevel; i++) {
            costs += upgrade_cost_data.get(i);
        }
        return costs;
    }

    @Override
    public boolean canWarehouseStore()
    {
        return false;
    }

    @Override
    public String buildinfo(BuildingWindowNew.TimeListener timeListener) {
        Context ctx = CCDirector.sharedDirector().getActivity();

        StringBuilder builder = new StringBuilder(200);

        // The level line appears only after the first upgrade; the total and used staff lines
        // always follow.
        if (_upgradeLevel > 0) {
            builder.append(String.format(ctx.getString(R.string.upgradeLevelText), _upgradeLevel, maxUpgradeLevel()));
            builder.append("\n");
        }

        builder.append(String.format(ctx.getString(R.string.totalStaffText), ServiceLocator.getMapState().getTotalStaff()));
        builder.append("\n");

        builder.append(String.format(ctx.getString(R.string.usedStaffText), ServiceLocator.getMapState().getUsedStaff()));
        builder.append("\n");

        // State 3 adds the next upgrade's cost and bonus unless at the cap; state 4 adds remaining
        // upgrade time and speed-up text; other states add nothing more.
        switch (_state)
        {
            case 3:
                if (_upgradeLevel < maxUpgradeLevel()) {
                    builder.append(String.format(ctx.getString(R.string.canUpgradeText), _upgradeLevel + 1, upgradeCost()));
                    builder.append("\n");

                    String staffText = ctx.getString(R.string.adminUpgradeBonusText);
                    // upgradeStaffCount(level + 1) reads entry level, the gain for the upgrade
                    // being offered.
                    staffText = String.format(staffText, upgradeStaffCount(_upgradeLevel + 1), upgradeExp());
                    builder.append(staffText);
                    builder.append("\n");
                }
                break;
            case 4:
                builder.append(String.format(ctx.getString(R.string.upgradeEstimatedText), AndroidHelpers.timeStr((int)restTime())));
                builder.append("\n");
                addSpeedupTextTo(builder);
                break;
        }
        return builder.toString();
    }

    public void addAnnotation() {
        // Any previous bubble is removed first so only one exists; with no completed buffs none is
        // drawn.
        removeAnnotation();

        String[] imageNames = new String[] {  "admin_buff_bubble_left.png", "admin_buff_bubble_fill.png", "admin_buff_bubble_center.png", "admin_buff_bubble_right.png" };
        HashSet<String> buffsComplete = ServiceLocator.getProfileState().getBuffsManager().getBuffsComplete();
        if (buffsComplete != null && buffsComplete.size() > 0) {

            // Twice the start offset plus 18 per completed buff; with a start offset of 10, three
            // buffs give 20 + 54 = 74.
            int width = BuffAnnotation.startOffsetX * 2 + 18 * buffsComplete.size();

            mBuffAnnotation = new BuffAnnotation(imageNames, width, buffsComplete);
            mBuffAnnotation.setTag(1);
            mBuffAnnotation.setAnchorPoint(0.5f, 0.5f);
            mBuffAnnotation.setScale(1);

            // Uses the badge formula shifted left by half the width, centering the bubble over
            // that point.
            mBuffAnnotation.setPosition(
                    spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBuffAnnotation.getContentSizeRef().width / 2 + mBadgeOffset.x - width/2,
                    spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
            CCNode mMapNode = ServiceLocator.getGraphicsService().getNode("map");
            mBuffAnnotation.setVertexZ(99);
            mMapNode.addChild(mBuffAnnotation, 5);
            // Registered in the same three places that removeAnnotation later undoes.
            _map.getGraphicsMap().addClickableObject(mBuffAnnotation, true);
            _map.addSecondaryObject(mBuffAnnotation);
            Log.e("buffs", "addAnnotation");
        }

    }

    public void removeAnnotation() {
        if (mBuffAnnotation != null) {
            mBuffAnnotation.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBuffAnnotation);
            _map.removeSecondaryObject(mBuffAnnotation);
            mBuffAnnotation = null;
        }
    }

    private void onBuffComplete() {
        // Map index 0 is the only map that shows the bubble.
        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            addAnnotation();
        }
    }

    public String paramAtLevel(int level)
    {
        // Level is 1-based and reads entry level-1 from each table.
        return "level = " + level + " " + "time = " + upgrade_time_data.get(level-1) + " " + "price = " + String.valueOf(upgrade_cost_data.get(level-1)) + " staff = " + String.valueOf(upgrade_staff_data.get(level-1));
    }
}
