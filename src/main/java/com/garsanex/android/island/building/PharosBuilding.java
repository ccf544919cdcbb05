/*
 * Models a fixed island building that cannot be placed, moved, sold, broken or upgraded through
 * the normal path. Its progress is an unlocked flag, an energy count and an upgrade level that
 * serves as a stage, and its symbols and per-level map limits come from the "pharos" settings map.
 * Construction registers three listeners on the shared EventBus, so detach must run to remove
 * them. updateStateTimeout unlocks it once its requirements are met. activate and
 * incrementUpgradeLevel then zero the energy, grant a bonus sized by the map limit and queue a
 * symbol refresh.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.bridge.PharosActivator;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.QuestWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.AchievementTracker;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PharosBuilding extends BaseBadge implements ValueProvider
{
    /**
     * Set only by markUnlocked or by loading a save, and saved as mIsUnlocked; it gates onReset
     * and handleQuestEvent.
     */
    private boolean isUnlocked;
    /**
     * Grows through tryConsumeEnergy and addEnergy and returns to 0 on resetEnergy, activation and
     * each upgrade; getCount reports it.
     */
    private int energyCount;

    private EventListener regionUnlockListener;
    private EventListener buildingUpgradeListener;
    private EventListener mapLoadedListener;

    public PharosBuilding(IslandMap map, String item)
    {
        super(map, item);

        this.badgeOffset = org.cocos2d.m.d.c(15.0F, 15.0F);

        // Each instance registers three listeners on the shared bus. All three are removed in
        // detach.
        this.regionUnlockListener = new EventListener("NotifyRegionUnlocked") {
            @Override
            public void onEvent(Object sender, Object param) {
                // The event parameter must be a Number, because handleQuestEvent reads it with
                // intValue.
                PharosBuilding.this.handleQuestEvent(param);
            }
        };
        EventBus.getInstance().addListener(this.regionUnlockListener);
        this.buildingUpgradeListener = new EventListener("NotifyBuildingUpgrade") {
            @Override
            public void onEvent(Object sender, Object param) {
                // The parameter is cast to Building. The counter rises only when the level is
                // exactly 5, so later upgrades of the same building to 6 or more do not count
                // again.
                Building building = (Building)param;
                int currentUpgradeLevel = building.getUpgradeLevel();
                if (currentUpgradeLevel == 5) {
                    if (building.getObjectId().equals("coffee"))
                        AchievementManager.getInstance().increaseCounter(1L, "count_coffee_upgraded");
                    else if (building.getObjectId().equals("sushi"))
                        AchievementManager.getInstance().increaseCounter(1L, "count_sushi_upgraded");
                }
            }
        };
        EventBus.getInstance().addListener(this.buildingUpgradeListener);
        this.mapLoadedListener = new EventListener("NotifyMapLoaded") {
            @Override
            public void onEvent(Object sender, Object param) {
                // The check runs only on tick 1 and passes the unlocked region count plus one. For
                // example, 20 unlocked regions give 21, the one case handleQuestEvent acts on.
                if (ServiceLocator.getGameController().getTick() == 1) {
                    int regionCount = ServiceLocator.getGridState().getUnlockedRegionCount();
                    PharosBuilding.this.handleQuestEvent(regionCount + 1);
                }
            }
        };
        EventBus.getInstance().addListener(this.mapLoadedListener);
    }

    @Override
    public int getCount()
    {
        return energyCount;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        // Saves the base data plus mIsUnlocked and mEnergyCount, the two keys that loadSaveData
        // reads back.
        HashMap<String, Object> map = super.toSaveMap();

        map.put("mIsUnlocked", Boolean.valueOf(isUnlocked));

        map.put("mEnergyCount", Integer.valueOf(energyCount));

        return map;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> map) {
        super.loadSaveData(map);

        // mEnergyCount must be present. When mIsUnlocked is absent, the flag keeps its current
        // value.
        this.energyCount = ((Integer)map.get("mEnergyCount")).intValue();

        if (map.containsKey("mIsUnlocked"))
            isUnlocked = ((Boolean)map.get("mIsUnlocked")).booleanValue();
        // Runs after the base state and upgrade level are restored, so the symbol matches the
        // loaded state.
        updateSymbol();
        if ((this.isUnlocked) && (this.activated) && (!ServiceLocator.getGameController().isDirty()));
    }

    @Override
    public boolean clearSprites()
    {
        return false;
    }

    @Override
    public boolean isPlaceable()
    {
        return false;
    }

    @Override
    public boolean canUpgrade()
    {
        return false;
    }

    @Override
    public void detach()
    {
        super.detach();
        EventBus.getInstance().removeListener(this.regionUnlockListener);
        EventBus.getInstance().removeListener(this.buildingUpgradeListener);
        EventBus.getInstance().removeListener(this.mapLoadedListener);
    }

    @Override
    public boolean isSellable()
    {
        return false;
    }

    @Override
    public boolean isBroken()
    {
        return false;
    }

    @Override
    public boolean isWorking()
    {
        return false;
    }

    @Override
    public boolean needsWarehouse()
    {
        return false;
    }

    @Override
    public boolean canMove()
    {
        return false;
    }

    @Override
    protected QuestListener createAction()
    {
        return new PharosActivator(this);
    }

    @Override
    public void mirrorSprites() {
        // Revokes, in the achievement tracker, the entry named by the label of the action built by
        // createAction.
        ServiceLocator.getAchievementTracker().revoke(this.action.getLabel());
    }

    @Override
    public void onReset() {
        // While locked, a quest window with the localized repair texts and the islander avatar is
        // shown instead of the base reset.
        if (isUnlocked) {
            super.onReset();
        } else {
            String head = IslandGameController.getLocalizedString("questPharosRepairStart");
            String body = IslandGameController.getLocalizedString("secondPartLockedTextPharos");
            QuestWindow qw = new QuestWindow(head, body, null, "islanderAvatar.png");
            qw.setNpcName(IslandGameController.getLocalizedString("islanderName"));
            qw.closeOnUiThread();
        }
    }

    private HashMap<String, Object> getPharosConfig()
    {
        // The setting must be a map holding brokenSymbol, stateSymbols and mapLimits; each getter
        // below casts its entry without checks.
        return (HashMap<String, Object>)ServiceLocator.getSettingsReader().getSetting("pharos");
    }

    private String getBrokenSymbol()
    {
        HashMap<String, Object> pharosConfig = getPharosConfig();
        return (String)pharosConfig.get("brokenSymbol");
    }

    private ArrayList<String> getStateSymbols()
    {
        HashMap<String, Object> pharosConfig = getPharosConfig();
        return (ArrayList<String>)pharosConfig.get("stateSymbols");
    }

    public void updateSymbol()
    {
        ArrayList<String> symbols = getStateSymbols();
        // State 2 shows the broken symbol. Otherwise stateSymbols is indexed by upgrade level, and
        // a level past the list leaves the symbol unchanged; with 3 symbols, for example, level 3
        // changes nothing.
        if (getState() == 2)
            setSymbol(getBrokenSymbol());
        else {
            int level = getUpgradeLevel();
            if (level < symbols.size()) {
                setSymbol((String)symbols.get(level));
            }
        }
    }

    private boolean hasRequirements() {
        boolean hasLight = ServiceLocator.getGameController().hasItem(1);
        // Both the item check and the region check must pass.
        return (hasLight) && (ServiceLocator.getGridState().isRegionUnlocked(2));
    }

    @Override
    public void updateStateTimeout()
    {
        super.updateStateTimeout();
        // Switches on state2 after the base update. The !isUnlocked guard below makes the unlock
        // and the quest claim happen at most once per instance.
        switch (this.state2)
        {
        case 2:
            if ((!this.isUnlocked) && (hasRequirements())) {
                markUnlocked();
                ServiceLocator.getAchievementTracker().claim("quest_pharos_repair1");
            }
            break;
        default:
            break;
        }
    }

    public void markUnlocked()
    {
        this.isUnlocked = true;
    }

    private int getMapLimit()
    {
        HashMap<String, Object> pharosConfig = getPharosConfig();
        ArrayList<Integer> limits = (ArrayList<Integer>)pharosConfig.get("mapLimits");
        // Clamps the level to the last entry. With limits [10, 20, 30] and upgradeLevel 5, the
        // index is min(5, 2) = 2 and the result is 30.
        int curLimit = Math.min(this.upgradeLevel, limits.size() - 1);
        return ((Integer)limits.get(curLimit)).intValue();
    }

    public void activate()
    {
        this.activated = true;
        // The state, stage, bonus and counter are all set before the NotifyPharosIsActive
        // broadcast, so listeners see the active building.
        setState(3);

        ServiceLocator.getGameController().setStage(1);
        getCurrentDuration();
        AchievementManager.getInstance().setCounter(1L, "count_pharos_stage");

        EventBus.getInstance().notifyListeners("NotifyPharosIsActive", null, null);
    }

    private void getCurrentDuration()
    {
        // Zeros the energy, then passes the current map limit to addBonus; the symbol refresh is
        // queued through runOnUi rather than done inline.
        this.energyCount = 0;

        ServiceLocator.getGameController().addBonus(1, getMapLimit(), 4);

        // the symbol is refreshed through the game controller's queue
        {
            ServiceLocator.getGameController().runOnUi(new Runnable() {
                @Override
                public void run() {
                    PharosBuilding.this.updateSymbol();
                }
            });
        }
    }

    public void resetEnergy()
    {
        this.energyCount = 0;
    }

    public void incrementUpgradeLevel()
    {
        // The level is raised before getCurrentDuration, so the bonus limit and the queued symbol
        // use the new level; the stage counter is then set to that level.
        this.upgradeLevel += 1;
        getCurrentDuration();
        AchievementManager.getInstance().setCounter(this.upgradeLevel, "count_pharos_stage");
    }

    private void handleQuestEvent(Object param)
    {
        int regionCount = ((Number)param).intValue();
        // Acts only when the building is both activated and unlocked. Only count 21 claims
        // quest_pharos_upgrade1_1, and only while it is neither claimed nor unlocked and
        // quest_pharos_repair3 is unlocked.
        if ((this.activated) && (this.isUnlocked)) {
            AchievementTracker tracker = ServiceLocator.getAchievementTracker();
            switch (regionCount)
            {
            case 21:
                if ((!tracker.isClaimed("quest_pharos_upgrade1_1")) && (!tracker.isUnlocked("quest_pharos_upgrade1_1")) && (tracker.isUnlocked("quest_pharos_repair3")))
                    tracker.claim("quest_pharos_upgrade1_1");
                break;
            default:
                break;
            }
        }
    }

    public boolean tryConsumeEnergy() {
        // Checks first whether one energy can be taken. On success energyCount counts the spent
        // unit and the profile loses one; otherwise the not-enough-energy window opens and false
        // is returned.
        boolean hasEnergy = ServiceLocator.getUserProfile().canChangeEnergy(-1L);
        boolean result = hasEnergy;
        if (hasEnergy) {
            this.energyCount += 1;
            ServiceLocator.getUserProfile().changeEnergy(-1L);
        }
        else {
            WindowUtils.showNotEnoughEnergy();
        }
        return result;
    }

    public void addEnergy(int i) {
        this.energyCount += i;
    }

    @Override
    public void decrementBrokenCount()
    {
    }

    @Override
    public void incrementBrokenCount()
    {
    }

    public boolean isActive()
    {
        return this.activated;
    }

    public void setStage(int stage)
    {
        // Sets the level directly, without the bonus, symbol refresh or counter update that
        // incrementUpgradeLevel performs.
        this.upgradeLevel = stage;
    }

    public void setActive(boolean active)
    {
        // Only flips the flag, unlike activate, which also changes the state, stage and bonus and
        // notifies listeners.
        this.activated = active;
    }
}
