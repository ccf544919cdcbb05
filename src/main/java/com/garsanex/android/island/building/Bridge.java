/*
 * Runs a unique bridge structure that can't be moved, sold, collected or destroyed, and that
 * advances through upgrade stages tied to bridge quests. Its state (isUnlocked, isActivated,
 * energyCount, plus base state data) is mirrored into a "bridge_0_1" map, kept in the controller's
 * config map when the controller is dirty and in its history otherwise. The constructor registers
 * three EventBus listeners, which detach removes. Two of them feed onQuestNotification, which
 * claims the next stage quest, and the third counts luxury hotel upgrades. updateStateTimeout
 * unlocks the bridge once expansion 8 exists. activate and advanceStage raise upgradeLevel, zero
 * the energy and refresh the sprite, while tryCollectEnergy moves one energy point at a time from
 * the player profile into the bridge.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bridge.BridgeActivator;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.QuestWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.AchievementTracker;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Bridge extends BaseBadge implements ValueProvider {

    private boolean isUnlocked;
    /**
     * Indexed by map.getTileCount(), so the constructor needs a tile count of 0 or 1.
     */
    private static org.cocos2d.m.d[] offsets = new org.cocos2d.m.d[2];
    private static org.cocos2d.m.d[] altOffsets;
    /**
     * Energy points invested in the current stage; exposed through getCount and zeroed whenever
     * the stage changes.
     */
    private int energyCount;

    private EventListener stateListener;
    private EventListener regionUnlockedListener;
    private EventListener mapLoadedListener;
    private EventListener buildingUpgradeListener;

    static {
        offsets[0] = org.cocos2d.m.d.a(15.0F,15.0F);
        offsets[1] = org.cocos2d.m.d.a(-50.0F,-105.0F);

        altOffsets = new org.cocos2d.m.d[2];
        altOffsets[0] = org.cocos2d.m.d.a(5.0F,-15.0F);
        altOffsets[1] = org.cocos2d.m.d.a(-65.0F,-160.0F);
    }

    @Override
    public int getEnergyUse() {
        int energyUse = 0;

        // From upgrade level 3, the next level's artifact quests 1 to 5 are scanned; at level 3
        // the ids are quest_bridge_upgrade4_1 to quest_bridge_upgrade4_5.
        if(getUpgradeLevel() >= 3) {
            for(int artifactNumber = 1; artifactNumber <= 5; ++artifactNumber) {
                String id = String.format("quest_bridge_upgrade%1$s_%2$s", getUpgradeLevel()+1, artifactNumber);
                // Quests that are neither claimed nor unlocked are skipped. The first
                // useBuildingEnergy condition found is returned negated, so a required count of 50
                // yields -50; with none found, or below level 3, the result is 0.
                if(!(ServiceLocator.getAchievementTracker().isClaimed(id) ||
                        ServiceLocator.getAchievementTracker().isUnlocked(id))) {
                    continue;
                }
                for(QuestCondition condition : ServiceLocator.getAchievementTracker().getEntry(id).getConditions()) {
                    if(condition.getAction().equals("useBuildingEnergy")) {
                        return -(condition.getRequiredCount());
                    }
                }
            }
        }
        return energyUse;
    }

    public Bridge(IslandMap map, String id) {
        super(map, id);
        badgeOffset = offsets[map.getTileCount()];

        int size = getSize();
        // Sprite offset derives from the footprint size; with size 4 and tile count 0 the first
        // component is getOffset().a + 64 + 5 and the second is 64 - 15 = 49.
        org.cocos2d.m.d spriteOffset = org.cocos2d.m.d.c(getOffset().a + (size * 16) + altOffsets[map.getTileCount()].a, (size * 16) + altOffsets[map.getTileCount()].b);
        this.spriteOffset = spriteOffset;
        this.sprite.setPosition(layer.getPositionRef().a + spriteOffset.a, layer.getPositionRef().b + spriteOffset.b);

        regionUnlockedListener = new EventListener("NotifyRegionUnlocked") {
            @Override
            public void onEvent(Object sender, Object data) {
                onQuestNotification(data);
            }
        };

        EventBus.getInstance().addListener(regionUnlockedListener);

        // Only on tick 1 is the current expansion level turned into a notification, shifted by
        // one; expansion level 7 becomes event 8, the stage 3 check.
        mapLoadedListener = new EventListener("NotifyMapLoaded") {
            @Override
            public void onEvent(Object sender, Object data) {
                if(ServiceLocator.getGameController().getTick() == 1) {
                    int stage = ServiceLocator.getGridState().getExpansionLevel();
                    onQuestNotification(stage+1);
                }
            }
        };
        EventBus.getInstance().addListener(mapLoadedListener);

        buildingUpgradeListener = new EventListener("NotifyBuildingUpgrade") {
            @Override
            public void onEvent(Object sender, Object data) {
                // Counting only runs after the luxury hotel quest has been claimed, and data must
                // be the upgraded Building.
                if (ServiceLocator.getAchievementTracker().isClaimed("quest_bridge_upgrade3_3_upgrade_hotel_lux")) {
                    Building bld = (Building) data;
                    String hotelName = "count_hotel_" + bld.getUniqueId() + "_upgrade_from_1lvl";
                    // A hotel seen at level 0 gets a per-building marker of 1; reaching level 5 as
                    // hotel_11 with that marker counts once toward 10. At exactly 10 the architect
                    // counter is set and the quest is removed, and the marker is reset so the same
                    // hotel is not counted twice.
                    if (bld.getUpgradeLevel() == 0) {
                        AchievementManager.getInstance().setCounter(1, hotelName);
                    }
                    if (bld.getUpgradeLevel() == 5) {
                        int priorLevel = (int) AchievementManager.getInstance().getCounter(hotelName);
                        if (bld.getObjectId().equals("hotel_11") && priorLevel == 1) {
                            AchievementManager.getInstance().increaseCounter(1L, "count_upgrade_10_hotel_lux");
                            if (AchievementManager.getInstance().getCounter("count_upgrade_10_hotel_lux") == 10L) {
                                AchievementManager.getInstance().setCounter(1L, "count_bridge_upgrade3_3_architect");
                                ServiceLocator.getAchievementTracker().removeEntry("quest_bridge_upgrade3_3_upgrade_hotel_lux");
                            }
                            AchievementManager.getInstance().setCounter(0L, hotelName);
                        }
                    }
                }
            }
        };
        EventBus.getInstance().addListener(buildingUpgradeListener);




        // Only the tile-count-1 instance pulls shared state at construction.
        if (map.getTileCount() == 1) {
            loadState();
            updateSprite();
        }
    }

    @Override
    public int getCount() { return energyCount; }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> map = super.toSaveMap();
        map.put("mIsUnlocked", isUnlocked);
        map.put("mEnergyCount", energyCount);
        // Saving also refreshes the shared "bridge_0_1" map as a side effect.
        saveState();
        return map;
    }

    public void saveState() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        putStateData(state);
        state.put("mIsUnlocked", isUnlocked);
        state.put("isActivated", isActivated);
        state.put("mEnergyCount", energyCount);

        // The dirty flag picks the store; loadState reads from the same one, so both must agree
        // for state to round-trip.
        if (ServiceLocator.getGameController().isDirty()) {
            ServiceLocator.getGameController().getConfigMap().put("bridge_0_1", state);
        } else {
            ServiceLocator.getGameController().getHistory().put("bridge_0_1", state);
        }
    }

    @Override
    public void loadSaveData(HashMap<String, Object> map) {
        super.loadSaveData(map);

        // The save map must hold mEnergyCount as an Integer, or unboxing fails. loadState may then
        // override the value from shared state.
        energyCount = (Integer)map.get("mEnergyCount");

        loadState();

        updateSprite();

        if (isUnlocked && isActivated && !ServiceLocator.getGameController().isDirty()) {

        }
    }

    public void loadState() {
        HashMap<String, Object> state;

        if (ServiceLocator.getGameController().isDirty()) {
            state = (HashMap<String, Object>) ServiceLocator.getGameController().getConfigMap().get("bridge_0_1");
        } else {
            state = (HashMap<String, Object>) ServiceLocator.getGameController().getHistory().get("bridge_0_1");
        }

        // With no shared state yet, the fields loaded from the save map stay unchanged; each key
        // below is also optional.
        if (state == null) return;
        loadStateData(state);

        if (state.containsKey("mIsUnlocked")) {
            this.isUnlocked = (Boolean)state.get("mIsUnlocked");
        }

        if (state.containsKey("isActivated")) {
            isActivated = (Boolean) state.get("isActivated");
        }

        if (state.containsKey("mEnergyCount")) {
            energyCount = (Integer)state.get("mEnergyCount");
        }
    }

    public boolean wasActivated() {
        // Reads only the config map entry, whatever the dirty flag.
        return (Boolean) ((HashMap<String, Object>) ServiceLocator.getGameController().getConfigMap().get("bridge_0_1")).get("isActivated");
    }

    /**
     * A bridge can never be collected, inspected, moved, sold, upgraded, stored, destroyed or
     * repaired through the generic building actions.
     */
    @Override
    public boolean canCollect() {
        return false;
    }

    @Override
    public boolean canShowInfo() {
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean isSellable() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canStore() {
        return false;
    }

    @Override
    public boolean canDestroy() { return false; }

    @Override
    public boolean canRepair() { return false; }

    @Override
    public void detach() {
        // Listeners are removed so a detached bridge no longer reacts to region, map or upgrade
        // events.
        super.detach();

        EventBus.getInstance().removeListener(regionUnlockedListener);
        EventBus.getInstance().removeListener(stateListener);
        EventBus.getInstance().removeListener(mapLoadedListener);
        EventBus.getInstance().removeListener(buildingUpgradeListener);
    }


    @Override
    protected QuestListener createAction() {
        return new BridgeActivator(badgeTracker, this);
    }

    @Override
    public void mirrorSprites() {
        // Revokes the tracker entry labelled by the current action, if one exists.
        if(action != null) {
            ServiceLocator.getAchievementTracker().revoke(action.getLabel());
        }
    }

    @Override
    public void onReset() {
        // A locked bridge outside dirty mode shows the islander's locked-section window instead of
        // the normal tap handling.
        if(!isUnlocked && !ServiceLocator.getGameController().isDirty()) {
            String title = org.cocos2d.h.c.h().b().getString(R.string.questBridgeRepairStart);
            String text = org.cocos2d.h.c.a.getString(R.string.secondPartLockedText);
            QuestWindow questWindow = new QuestWindow(title, text, null, "islanderAvatar.png");
            questWindow.setNpcName(IslandGameController.getLocalizedString("islanderName"));
            questWindow.closeOnUiThread();
        } else {
            super.onReset();
            boolean questsAdded = false;
            if(!(questsAdded || ServiceLocator.getGameController().isDirty())) {
                // Scans every tracker entry for an id containing "bridge".
                Iterator entries = ServiceLocator.getAchievementTracker().getAllEntries().iterator();
                while(entries.hasNext()) {
                    Quest quest = (Quest) entries.next();
                    if(quest.getId().contains("bridge")) {
                        questsAdded = true;
                    }
                }
            }
            if(!questsAdded) {
                ServiceLocator.getGameController().isEnabled();
            }
        }
    }

    private HashMap<String, Object> getBaseCost() {
        return (HashMap<String,Object>)
                ServiceLocator.getSettingsReader()
                        .getSection("bridge");
    }

    private String getOrigPrice() {
        return (String)this.getBaseCost()
                .get("brokenSymbol");
    }

    private ArrayList<String> getLuxuryExchangeRate() {
        return (ArrayList<String>)
                this.getBaseCost()
                        .get("stateSymbols");
    }

    public void updateSprite() {
        // State 2 shows the broken symbol; otherwise upgrade level N shows symbol N-1, so level 3
        // with five symbols uses stateSymbols.get(2), and levels past the list leave the sprite as
        // is.
        ArrayList<String> stateSymbols = getLuxuryExchangeRate();
        if (getState() == 2) {
            setState(getOrigPrice());
        } else {
            int index = Math.max(getUpgradeLevel(), 0);
            if (index <= stateSymbols.size()) {
                setState((String) stateSymbols.get(index - 1));
            }
        }
    }

    private boolean getExchangeRate() {
        return ServiceLocator.getGridState().hasExpansion(8) && !ServiceLocator.getGameController().isDirty();
    }

    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();

        // While in state2 2 and still locked, each timeout update checks for expansion 8 and
        // unlocks once it appears.
        switch (state2)
        {
            case 2:
            {
                if(!isUnlocked)
                {
                    if(getExchangeRate())
                        getUpgradeFactor();
                }
                break;
            }
        }
    }

    private void getUpgradeFactor() {
        // Unlocking claims the repair quest and refreshes the toolbar so the change is visible.
        isUnlocked = true;
        ServiceLocator.getAchievementTracker().claim("quest_bridge_repair1");
        IslandScene.getInstance().getToolbar().refresh();

        //Start energy
        ServiceLocator.getGameController().setEnergy(1);
    }

    public void activate() {
        // The counter is set after the increment, so it records the new stage, and the
        // notifications tell listeners that the bridge is active.
        isActivated = true;

        upgradeLevel += 1;
        setState(3);

        ServiceLocator.getGameController().selectSlot(1);
        getDestroyTime();

        AchievementManager.getInstance().setCounter(upgradeLevel, "count_bridge_stage");

        EventBus.getInstance().notifyListeners("NotifyBridgeIsActive", null, null);
        EventBus.getInstance().notifyListeners("NotifyMapLoadedForExpandLabel", null, null);
    }

    private void getDestroyTime() {
        // Zeroes the invested energy and defers the sprite refresh to runOnUi.
        this.energyCount = 0;

        ServiceLocator.getGameController().runOnUi(new Runnable() {
            @Override
            public void run() {
                updateSprite();
            }
        });
    }

    public void reset() {
        this.energyCount = 0;

        getDestroyTime();

        ServiceLocator.getAchievementTracker();
    }


    public void advanceStage() {
        // Same stage step as activate but without changing flags, state, slot or sending
        // notifications.
        upgradeLevel += 1;

        AchievementManager.getInstance().setCounter(upgradeLevel, "count_bridge_stage");

        getDestroyTime();
    }

    private void onQuestNotification(Object data)
    {
        // data must be a Number. Events 4, 8 and 12 start stage 2, 3 and 4 quests, and only for an
        // activated, unlocked bridge outside dirty mode.
        int eventID = ((Number)data).intValue();

        if (isActivated && isUnlocked && !ServiceLocator.getGameController().isDirty()) {
            AchievementTracker tracker = ServiceLocator.getAchievementTracker();

            switch (eventID) {
                case 4:
                    // If neither the quest nor its prerequisite has progressed, the current stack
                    // trace is collected into a string and passed to openScreen.
                    if(tracker.isClaimed("quest_bridge_upgrade2_1") ||
                    tracker.isUnlocked("quest_bridge_upgrade2_1") ||
                    tracker.isUnlocked("quest_bridge_upgrade1_3")) {

                    } else {
                        String s="start quest_bridge_upgrade2_1_non_valid\n";
                        StackTraceElement buf[] = new Throwable().getStackTrace();
                        for (StackTraceElement el : buf)
                            s+=el.toString()+"\n";
                        ServiceLocator.getGameController().openScreen(s);
                    }



                    // The stage quest is claimed only when it is not yet claimed or unlocked and
                    // the last quest of the previous stage is unlocked.
                    if(tracker.isClaimed("quest_bridge_upgrade2_1") ||
                            tracker.isUnlocked("quest_bridge_upgrade2_1") ||
                            !tracker.isUnlocked("quest_bridge_upgrade1_3")) break;

                    tracker.claim("quest_bridge_upgrade2_1");
                    break;
                case 8:
                    if(tracker.isClaimed("quest_bridge_upgrade3_1") ||
                            tracker.isUnlocked("quest_bridge_upgrade3_1") ||
                            tracker.isUnlocked("quest_bridge_upgrade2_3")) {

                    } else {
                        String s="start quest_bridge_upgrade3_1_non_valid\n";
                        StackTraceElement buf[] = new Throwable().getStackTrace();
                        for (StackTraceElement el : buf)
                            s+=el.toString()+"\n";
                        ServiceLocator.getGameController().openScreen(s);
                    }


                    if(tracker.isClaimed("quest_bridge_upgrade3_1") ||
                            tracker.isUnlocked("quest_bridge_upgrade3_1") ||
                            !tracker.isUnlocked("quest_bridge_upgrade2_3")) break;

                    tracker.claim("quest_bridge_upgrade3_1");

                    break;
                case 12:
                    if(tracker.isClaimed("quest_bridge_upgrade4_1") ||
                            tracker.isUnlocked("quest_bridge_upgrade4_1") ||
                            !tracker.isUnlocked("quest_bridge_upgrade3_5")) break;

                    ServiceLocator.getAchievementTracker().claim("quest_bridge_upgrade4_1");
                    break;
            }
        }
    }

    public boolean tryCollectEnergy() {
        boolean result = false;
        // Moves one energy point from the profile into the bridge when the profile allows it;
        // otherwise it shows the not-enough-energy window and returns false.
        if(ServiceLocator.getUserProfile().canChangeEnergy(-1L)) {
            ++energyCount;
            ServiceLocator.getUserProfile().changeEnergy(-1L);
            result = true;
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
        return result;
    }

    public void shiftStartTime(int delta) {
        // Adds delta to the invested energy; a negative delta lowers it and nothing bounds the
        // result.
        energyCount += delta;
    }

    @Override
    public void decrementBrokenCount() {}

    @Override
    public void incrementBrokenCount() {}

    @Override
    public boolean isUnique() {
        return true;
    }

    public void setActivated(boolean active) {
        isActivated = active;
    }

    public void setStage(int stage) {
        // Sets the level directly, without updating the stage counter or the sprite as
        // advanceStage does.
        upgradeLevel = stage;
    }
}
