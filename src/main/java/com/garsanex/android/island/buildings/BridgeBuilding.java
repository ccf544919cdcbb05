/*
 * Models the bridge between two island parts as a building whose unlock flag, activation flag and
 * accumulated energy are mirrored into one shared maps-data entry, "bridge_0_1", so the bridge
 * instances on map 0 and map 1 read and write the same state. The constructor places the badge and
 * status sprite using per-map offsets and registers notification observers. Two of them start
 * staged bridge quests when a region unlocks or map 1 loads, and one counts hotel upgrades for an
 * achievement-driven quest. update() unlocks the bridge once region 8 is unlocked, and clicks
 * either show a locked message or switch island part. activate() and updgrade() raise the level,
 * reset energy and redraw the symbol from the global "bridge" config, and removeSelf() unregisters
 * the observers.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.activators.BridgeActivator;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.QuestWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class BridgeBuilding extends ActivatingBuilding implements AccumulatingEnergyBuilding {
    /**
     * Set to true only by unlock() or restored from the shared entry; it gates onClick, and
     * checkForQuest returns early while it is false.
     */
    private boolean mIsUnlocked;
    /**
     * Energy gathered toward the current stage; onUpgrade() resets it to 0, and applyEnergy() and
     * addEnergy() raise it.
     */
    private int mEnergyCount;
    /**
     * Both offset tables have two slots indexed by theMap.getMapIndex(), so the constructor only
     * works for map index 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static CGPoint sBadgeOffsets[] = new CGPoint[2];
    private static CGPoint sStatusSpritePositionOffset[] = new CGPoint[2];
    private NotificationObserver mRegionUnlockedObserver;
    private NotificationObserver mRegionUnlockForQuestObserver;
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBuildingUpgraded;

    static {
        sBadgeOffsets[0] = CGPoint.make(15, 15);
        sBadgeOffsets[1] = CGPoint.make(-50, -105);

        sStatusSpritePositionOffset[0] = CGPoint.make(5, -15);
        sStatusSpritePositionOffset[1] = CGPoint.make(-65, -160);
    }

    public BridgeBuilding(LogicMap theMap, String uniq) {
        super(theMap, uniq);
        mBadgeOffset = sBadgeOffsets[theMap.getMapIndex()];
        int size = size();
        CGPoint origin = origin();
        // The x offset includes origin.x but the y offset uses size * 16 alone; for example, size
        // 2 on map 0 gives x = origin.x + 32 + 5 and y = 32 - 15 = 17.
        _statusSpritePosition = CGPoint.ccp(origin.x + size * 16 + sStatusSpritePositionOffset[theMap.getMapIndex()].x, size * 16 + sStatusSpritePositionOffset[theMap.getMapIndex()].y);
        // _statusSpritePosition is relative to the main sprite, so the status sprite's absolute
        // position is the main sprite position plus that offset.
        _statusSprite.setPosition(spr.getPositionRef().x + _statusSpritePosition.x, spr.getPositionRef().y + _statusSpritePosition.y);

        mRegionUnlockedObserver = new NotificationObserver("NotifyRegionUnlocked") {
            @Override
            public void onMessage(Object sender, Object data) {
                // The notification data must be a Number holding the region number that
                // checkForQuest switches on.
                checkForQuest(data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mRegionUnlockedObserver);

        mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Only map 1 reacts, passing the current ground region plus one; a ground region
                // of 3 gives 4, which may start quest_bridge_upgrade2_1.
                if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {
                    int cur = ServiceLocator.getRegions().currentGroundRegion();
                    checkForQuest(cur + 1);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

        mBuildingUpgraded = new NotificationObserver("NotifyBuildingUpgrade") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Counting happens only while this quest is active; the data is cast to Building,
                // so the notification must carry a Building.
                if (ServiceLocator.getQuestService().isQuestActive("quest_bridge_upgrade3_3_upgrade_hotel_lux")) {
                    Building bld = (Building)data;
                        String ach = "count_hotel_" + bld.getUniq() + "_upgrade_from_1lvl";
                        // Marks a per-building counter when the upgrade starts from level 0, so a
                        // hotel only counts if it went all the way from level 0 to level 5 while
                        // the quest was active.
                        if (bld.upgradeLevel() == 0)
                            AchievementsLogic.sharedLogic().setValue(1, ach);
                        if (bld.upgradeLevel() == 5) {
                            int value = (int)AchievementsLogic.sharedLogic().valueForCounter(ach);
                            if (bld.name().equals("hotel_11") && value == 1) {
                                AchievementsLogic.sharedLogic().addValue(1L, "count_upgrade_10_hotel_lux");
                                // The quest finishes when the counter equals exactly 10, so the
                                // tenth qualifying hotel_11 completes it.
                                if (AchievementsLogic.sharedLogic().valueForCounter("count_upgrade_10_hotel_lux") == 10L) {
                                    AchievementsLogic.sharedLogic().setValue(1L, "count_bridge_upgrade3_3_architect");
                                    ServiceLocator.getQuestService().finishQuest("quest_bridge_upgrade3_3_upgrade_hotel_lux");
                                }
                                // Clearing the per-building marker stops the same hotel from
                                // counting again unless it is upgraded from level 0 once more.
                                AchievementsLogic.sharedLogic().setValue(0L, ach);
                            }
                        }
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingUpgraded);

        // The map 1 instance pulls the shared bridge state and sets its symbol during
        // construction, without waiting for loadFromDictionary.
        if (theMap.getMapIndex() == 1) {
            loadGlobalData();
            updateSymbol();
        }
    }

    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String,Object> s = super.dictionary();
        s.put("mIsUnlocked", mIsUnlocked);
        s.put("mEnergyCount", mEnergyCount);

        // Every serialization also rewrites the shared entry, so saving either map's bridge
        // updates what the other map later loads.
        saveGlobalData();
        return s;
    }

    public void saveGlobalData() {
        HashMap<String,Object> data = new HashMap<String, Object>();
        // Base-class state is written first, then the bridge's own three values are added under
        // their own keys.
        saveState(data);

        data.put("mIsUnlocked", mIsUnlocked);
        data.put("isActivated", mIsActivated);
        data.put("mEnergyCount", mEnergyCount);

        // Guest mode writes to a separate guest store, so guest sessions leave the player's own
        // maps data untouched.
        if (ServiceLocator.getGameService().isGuestMode())
            ServiceLocator.getGameService().getGuestMapsData().put("bridge_0_1", data);
        else
            ServiceLocator.getGameService().getMapsData().put("bridge_0_1", data);
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> s) {
        super.loadFromDictionary(s);
        // The key is required, because unboxing a missing value throws NullPointerException.
        mEnergyCount = (Integer)s.get("mEnergyCount");
        // Shared data is loaded after the per-map dictionary, so its values, including
        // mEnergyCount, take precedence.
        loadGlobalData();

        updateSymbol();
        if (mIsUnlocked && mIsActivated) {
            ServiceLocator.getGameService().isGuestMode();
        }
    }

    public void loadGlobalData() {
        HashMap<String,Object> data;
        if (ServiceLocator.getGameService().isGuestMode())
            data = (HashMap<String,Object>)ServiceLocator.getGameService().getGuestMapsData().get("bridge_0_1");
        else
            data = ServiceLocator.getGameService().getMapsData().get("bridge_0_1");
        // Without a shared entry, every field keeps its current value.
        if (data == null)
            return;

        loadState(data);

        // Each key is checked on its own, so a partial entry overrides only the fields it
        // contains.
        if (data.containsKey("mIsUnlocked"))
            mIsUnlocked = (Boolean)data.get("mIsUnlocked");
        if (data.containsKey("isActivated"))
            mIsActivated = (Boolean)data.get("isActivated");
        if (data.containsKey("mEnergyCount"))
            mEnergyCount = (Integer)data.get("mEnergyCount");
    }

    /**
     * Reads the activation flag straight from the shared entry, so it reflects the other map's
     * bridge, and falls back to this instance's field when the entry or key is absent.
     */
    public boolean isActive()
    {
        HashMap<String,Object> data = null;
        if (ServiceLocator.getGameService().isGuestMode())
            data = (HashMap<String,Object>)ServiceLocator.getGameService().getGuestMapsData().get("bridge_0_1");
        else
            data = ServiceLocator.getGameService().getMapsData().get("bridge_0_1");
        if (data == null || !data.containsKey("isActivated"))
            return mIsActivated;
        return (Boolean) data.get("isActivated");
    }

    @Override
    public void removeSelf() {
        super.removeSelf();
        // Without these removals the notification center would keep invoking this instance's
        // observers after it leaves the map.
        NotificationCenter.defaultCenter().removeObserver(mRegionUnlockedObserver);
        NotificationCenter.defaultCenter().removeObserver(mRegionUnlockForQuestObserver);
        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingUpgraded);
    }

    @Override
    protected QuestActivator createActivator() {
        return new BridgeActivator(_map, this);
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }

    @Override
    public void activatedClick() {
        // Does nothing when no activator exists; otherwise the quest service is told that the
        // activator was launched, by its name.
        if (activator != null) {
            ServiceLocator.getQuestService().activatorLaunched(activator.getName());
        }
    }

    @Override
    public boolean canPay() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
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
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canRepair() {
        return false;
    }

    @Override
    public boolean canBeClickedInGuestMode() {
        // Guest clicks are allowed, and in guest mode onClick skips both the lock check and the
        // bridge-quest check.
        return true;
    }

    @Override
    public void onClick() {
        // A locked bridge in the player's own game only shows the islander's message window and
        // does nothing else.
        if (!mIsUnlocked && !ServiceLocator.getGameService().isGuestMode()) {
            String text1 = CCDirector.sharedDirector().getActivity().getString(R.string.questBridgeRepairStart);
            String text2 = CCDirector.theApp.getString(R.string.secondPartLockedText);
            QuestWindow wnd = new QuestWindow(text1, text2, null, "islanderAvatar.png");
            wnd.setNpcName(Game.getStringById("islanderName"));
            wnd.show();
        }
        else {
            super.onClick();

            boolean hasBridgeQuests = false;
            if (!ServiceLocator.getGameService().isGuestMode()) {
                // Any active quest whose name contains "bridge" blocks the part switch, so the
                // click then only runs the base behaviour.
                for (Quest q : ServiceLocator.getQuestService().getActiveQuests()) {
                    if (q.getName().contains("bridge"))
                        hasBridgeQuests = true;
                }
            }

            if (!hasBridgeQuests) {
                int dstMap = ServiceLocator.getGameService().getCurrentMapIndex() + 1;
                // Adding one and taking it modulo 2 toggles between parts: 0 becomes 1, and 1
                // becomes 2 % 2 = 0.
                ServiceLocator.getGameService().switchIslandPart(dstMap % 2);
            }
        }
    }

    private HashMap<String, Object> bridgeConfig() {
        return (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("bridge");
    }

    private String brokenSymbol() {
        return (String) bridgeConfig().get("brokenSymbol");
    }

    private ArrayList<String> stateSymbols() {
        return (ArrayList<String>) bridgeConfig().get("stateSymbols");
    }

    public void updateSymbol() {
        ArrayList<String> stateSymbols = stateSymbols();
        // A broken bridge shows brokenSymbol. Otherwise the level is clamped to at least 1, so
        // levels 0 and 1 both use the first entry, and level 3 uses entry 2. A level beyond the
        // list leaves the symbol unchanged.
        if (state() == STATE_BROKEN) {
            setSymbol(brokenSymbol());
        } else {
            int index = Math.max(upgradeLevel(), 1);
            if (index <= stateSymbols.size()) {
                setSymbol(stateSymbols.get(index - 1));
            }
        }

    }

    private boolean checkUnlockingConditions() {
        return ServiceLocator.getRegions().regionIsUnlocked(8) && !ServiceLocator.getGameService().isGuestMode();
    }

    @Override
    public void update() {
        super.update();

        // Unlocking is attempted only while the bridge is broken, and the mIsUnlocked guard makes
        // it happen at most once.
        if (_state == STATE_BROKEN) {
            if (!mIsUnlocked && checkUnlockingConditions())
                unlock();
        }
    }

    /**
     * Sets the flag, starts the first repair quest, adds a switch hint to the side panel and
     * resets the saved view position of map 1.
     */
    private void unlock() {
        mIsUnlocked = true;
        ServiceLocator.getQuestService().activateQuest("quest_bridge_repair1");
        MainScene.instance().getSidePanel().addSwitchHint();
        ServiceLocator.getGameService().resetSavedMapPosition(1);
    }

    private int mapLimit() {
        ArrayList<Object> limits = (ArrayList<Object>) bridgeConfig().get("mapLimits");
        // The level is clamped to the last entry; for example, level 5 with three limits reads
        // limits[2].
        return (Integer) limits.get(Math.min(_upgradeLevel, limits.size() - 1));
    }

    /**
     * Sets activation, raises the level and sets the working state before activating map 1 and
     * redrawing. The notifications are posted last, so listeners see the bridge already active.
     */
    public void activate() {
        mIsActivated = true;
        _upgradeLevel++;
        setState(STATE_WORKING);

        ServiceLocator.getGameService().activateMap(1);
        onUpgrade();
        AchievementsLogic.sharedLogic().setValue(_upgradeLevel, "count_bridge_stage");
        NotificationCenter.defaultCenter().postNotification("NotifyBridgeIsActive", null, null);
        NotificationCenter.defaultCenter().postNotification("NotifyMapLoadedForExpandLabel", null, null);
    }

    private void onUpgrade() {
        mEnergyCount = 0;
        // updateSymbol changes sprites, so it is queued onto the GL thread instead of running on
        // the caller's thread.
        ServiceLocator.getGameService().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                updateSymbol();
            }
        });
    }

    public void recalcEnergy() {
        mEnergyCount = 0;
        onUpgrade();

        ServiceLocator.getQuestService();
    }

    /**
     * Raises the level, records the stage achievement and resets energy like activate(), but
     * leaves the flag, the state and map 1 untouched and posts no notifications.
     */
    public void updgrade() {
        _upgradeLevel++;
        AchievementsLogic.sharedLogic().setValue(_upgradeLevel, "count_bridge_stage");
        onUpgrade();
    }

    @Override
    public void onBroken() {
    }

    @Override
    public void onRepaired() {
    }

    private void checkForQuest(Object data) {
        // The cast comes before the guard, so the data must be a Number even when the bridge is
        // inactive or locked.
        int cur = ((Number)data).intValue();

        if (!mIsActivated || !mIsUnlocked || ServiceLocator.getGameService().isGuestMode())
            return;

        QuestService qs = ServiceLocator.getQuestService();
        // Region numbers 4, 8 and 12 start the first quest of stages 2, 3 and 4. Each starts only
        // if it is neither active nor finished and the previous stage's last quest is finished.
        switch (cur) {
            case 4:
                if (!qs.isQuestActive("quest_bridge_upgrade2_1") && !qs.isQuestFinished("quest_bridge_upgrade2_1") && !qs.isQuestFinished("quest_bridge_upgrade1_3")) {
                    // When the prerequisite quest isn't finished, a warning report with the
                    // current stack trace is sent and the quest is not started.
                    StackTraceElement el[] = new Throwable().getStackTrace();
                    String report = "start quest_bridge_upgrade2_1_non_valid\n";
                    for (StackTraceElement e : el)
                        report += e.toString() + "\n";
                    ServiceLocator.getGameService().sendWarningReport(report);
                }
                if (!qs.isQuestActive("quest_bridge_upgrade2_1") && !qs.isQuestFinished("quest_bridge_upgrade2_1") && qs.isQuestFinished("quest_bridge_upgrade1_3"))
                    qs.activateQuest("quest_bridge_upgrade2_1");

                break;
            case 8:
                if (!qs.isQuestActive("quest_bridge_upgrade3_1") && !qs.isQuestFinished("quest_bridge_upgrade3_1") && !qs.isQuestFinished("quest_bridge_upgrade2_3")) {
                    StackTraceElement el[] = new Throwable().getStackTrace();
                    String report = "start quest_bridge_upgrade3_1_non_valid\n";
                    for (StackTraceElement e : el)
                        report += e.toString() + "\n";
                    ServiceLocator.getGameService().sendWarningReport(report);
                }
                if (!qs.isQuestActive("quest_bridge_upgrade3_1") && !qs.isQuestFinished("quest_bridge_upgrade3_1") && qs.isQuestFinished("quest_bridge_upgrade2_3"))
                    qs.activateQuest("quest_bridge_upgrade3_1");
                break;
            // Unlike cases 4 and 8, this case sends no warning report when the prerequisite is
            // missing.
            case 12:
                if (!qs.isQuestActive("quest_bridge_upgrade4_1") && !qs.isQuestFinished("quest_bridge_upgrade4_1") && qs.isQuestFinished("quest_bridge_upgrade3_5"))
                    qs.activateQuest("quest_bridge_upgrade4_1");
                break;
        }
    }


    public boolean applyEnergy() {
        // Each call charges one unit of profile energy and adds one to the bridge. When the
        // profile can't pay, it shows an alert and returns false, leaving the count unchanged.
        if (ServiceLocator.getProfileState().canApplyEnergy(-1L)) {
            mEnergyCount++;
            ServiceLocator.getProfileState().applyEnergy(-1L);
        }
        else {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }

        return true;
    }

    public void addEnergy(int value) {
        // Adds the value directly, without checking or charging profile energy.
        mEnergyCount += value;
    }

    @Override
    public int getEnergyCount() {
        return mEnergyCount;
    }

    @Override
    public int energy() {
        // Below level 3 the bridge needs no energy. Otherwise it scans
        // quest_bridge_upgrade{level+1}_1 through _5, and the first active or finished one with a
        // useBuildingEnergy condition yields that condition's required value, negated. At level 3
        // it checks quest_bridge_upgrade4_1..4_5, and a requirement of 50 returns -50.
        if (upgradeLevel() < 3)
            return 0;

        for (int i = 1; i <= 5; ++i) {
            String questName = String.format("quest_bridge_upgrade%1$s_%2$s", upgradeLevel() + 1, i);
            if (ServiceLocator.getQuestService().isQuestActive(questName) || ServiceLocator.getQuestService().isQuestFinished(questName)) {
                Quest q = ServiceLocator.getQuestService().getQuest(questName);
                ArrayList<QuestCondition> conditions = q.getConditions();
                for (QuestCondition qc : conditions) {
                    if (qc.getAction().equals("useBuildingEnergy"))
                        return -qc.requiredValue();
                }
            }
        }
        return 0;
    }

    private int getRegionNum(int region_id) {
        // Returns the position in regionsInfo of the entry whose region_id matches, or -1 when
        // none matches.
        ArrayList<Object> regions = ServiceLocator.getRegions().regionsInfo();
        for (int i=0; i<regions.size(); ++i) {
            HashMap<String, Object> region = (HashMap<String, Object>) regions.get(i);
            int found_region_id = ((Integer) region.get("region_id")).intValue();
            if (found_region_id == region_id)
                return i;
        }
        return -1;
    }

    public void setActivated(boolean val) {
        // Sets only the field; the symbol and the shared entry are not refreshed here.
        mIsActivated = val;
    }

    public void setUpgradeLevel(int val) {
        // Sets only the level; call updateSymbol() for the sprite to follow.
        _upgradeLevel = val;
    }
}
