/*
 * Models the expeditions building on the island map: it sits broken until the player's experience
 * exceeds 1800, then switches to working once. The unlock flag gates clicks. Activated clicks open
 * either the expedition window or the in-upgrade window. The energy count and unlock flag are
 * saved and restored alongside the base building's dictionary. Each update refreshes the badge: a
 * pulse badge set by activate() stays until the next activated click clears it, and otherwise a
 * plain badge follows the expedition manager. Upgrades stop at MAX_BUILDING_LEVEL. upgradeText
 * builds an HTML-style summary of what the next level unlocks, using static data and the manager's
 * current limits.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.activators.ExpeditionActivator;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.expedition.ExpeditionBuildingInUpgradeWindow;
import com.garsanex.android.island.ui.expedition.ExpeditionBuildingUpgradeWindow;
import com.garsanex.android.island.ui.expedition.ExpeditionBuildingWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

// Expeditions building.

public class ExpeditionsBuilding extends ActivatingBuilding implements AccumulatingEnergyBuilding {
    /**
     * Upgrade cap checked by tryToUpgrade; at or above this level the limit alert is shown instead
     * of the upgrade window.
     */
    public static final int MAX_BUILDING_LEVEL = 12;

    /**
     * Accumulated energy, raised only by addEnergy and persisted under the key mEnergyCount; read
     * back through getEnergyCount.
     */
    private int mEnergyCount;
    /**
     * Set by the experience check in update; gates onClick and stops update from repeating the
     * unlock block.
     */
    private boolean mIsUnlocked;
    /**
     * True from activate() until the next activatedClick; while set, update leaves the pulse badge
     * alone instead of swapping badges.
     */
    private boolean _pulsing = false;

    public ExpeditionsBuilding(LogicMap map, String name) {
        super(map, name);
        mBadgeOffset = CGPoint.ccp(15, 15);
    }

    @Override
    public HashMap<String, Object> dictionary() {
        // Starts from the base building's entries so the two extra keys are saved alongside them;
        // loadFromDictionary reads the same key names.
        HashMap<String, Object> dict = super.dictionary();

        dict.put("mEnergyCount", mEnergyCount);
        dict.put("mIsUnlocked", mIsUnlocked);

        return dict;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);

        // A missing key leaves the field at its current value (0 or false on a fresh building); a
        // present value must be an Integer or Boolean, or the cast throws.
        if (dict.containsKey("mEnergyCount")) {
            mEnergyCount = (Integer) dict.get("mEnergyCount");
        }

        if (dict.containsKey("mIsUnlocked")) {
            mIsUnlocked = (Boolean) dict.get("mIsUnlocked");
        }
    }

    public void addEnergy(int amount) {
        // No sign or bounds check is applied, so a negative amount lowers the count.
        mEnergyCount += amount;
    }

    public void setIsUnlocked(boolean flag) {
        mIsUnlocked = true;
    }

    @Override
    protected QuestActivator createActivator() {
        return new ExpeditionActivator(this);
    }

    @Override
    public void activatedClick() {
        // Clicking consumes the pulse: the badge is removed only if it was pulsing, and clearing
        // the flag hands the badge back to update.
        if (_pulsing) {
            removeBadge();
        }
        _pulsing = false;

        // While upgrading, the in-upgrade window replaces the normal expeditions window.
        if (isUpgradingNow()) {
            ExpeditionBuildingInUpgradeWindow.show(this);
        } else {
            ExpeditionBuildingWindow.show(this);
        }
    }

    @Override
    public void onClick() {
        // The locked sound depends only on activation, so it plays whether the alert or the normal
        // click path follows.
        if (!mIsActivated) {
            SoundSystem.playSound(R.raw.idol_locked);
        }

        // Before the experience unlock, a click shows the not-enough-experience alert and never
        // reaches the base click handling.
        if (!mIsUnlocked) {
            AlertLayer.showAlert(
                    Game.getStringById(R.string.expeditionary_center),
                    Game.getStringById(R.string.expeditions_not_enough_exp),
                    Game.getStringById(R.string.buttonOkText),
                    null);
        } else {
            super.onClick();
        }
    }

    @Override
    public int getEnergyCount() {
        return mEnergyCount;
    }

    public void activate() {
        mIsActivated = true;
        // mIsActivated is set on the calling thread at once, but the pulse flag and badge are
        // posted to the GL thread, so they change later.
        ServiceLocator.getGameService().runOnGlThread(new Runnable() {
            public void run() {
                _pulsing = true;
                addPulseBadge();
            }
        });
    }

    public boolean isActivate() {
        return mIsActivated;
    }

    // Overrides

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean canRepair() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
        return false;
    }

    @Override
    public boolean canPay() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canAddShine() {
        return false;
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }

    /**
     * Upgrading is the only capability this building enables among these overrides; the rest
     * return false.
     */
    @Override
    public boolean canUpgrade() {
        return true;
    }

    @Override
    public void update() {
        super.update();
        // One-time unlock: while broken and above 1800 experience, the building becomes working,
        // and mIsUnlocked stops this block on later updates.
        if (state() == STATE_BROKEN && ServiceLocator.getProfileState().getExp() > 1800 && !mIsUnlocked) {
            setState(STATE_WORKING);
            mIsUnlocked = true;
            // Guest mode still unlocks the building but skips the activation quest and the timed
            // event.
            if (!ServiceLocator.getGameService().isGuestMode()) {
                ServiceLocator.getQuestService().activateQuest("quest_expeditionary_center_activate");
                // The event's end time is the current Unix time in seconds plus 604800.
                ServiceLocator.getEvents().activateEvent(2000, "accentExpedition", System.currentTimeMillis() / 1000L + 604800, 1000, true, "events/icon_event_elena.png", null);
            }
        }
        // The else binds to the inner if, so nothing changes while pulsing. Otherwise the plain
        // badge shows only if the building is activated and canStartExpedition returns 3, and it
        // is removed in every other case.
        if (!_pulsing)
            if (isActivate() && ServiceLocator.getExpeditionManager().canStartExpedition() == 3)
                addBadge();
            else
                removeBadge();
    }


    /**
     * Entries without a type key are skipped; name is read without a check, so a missing name
     * becomes the string "null".
     */
    public void showDrop(ArrayList<HashMap<String, Object>> bonuses) {
        ArrayList<BonusDropItem> dropItems = new ArrayList<BonusDropItem>();
        for (HashMap<String, Object> item : bonuses) {
            if (item.containsKey("type")) {
                String type = String.valueOf(item.get("type"));
                String itemName = String.valueOf(item.get("name"));
                int count = AndroidHelpers.getIntValue(item.get("count"));
                dropItems.add(new BonusDropItem(type, count, itemName));
            }
        }

        CGPoint bsPos = spr.getPosition();
        CGSize bsSize = spr.getContentSize();
        // Moves the sprite position by half its content size; position (100,40) with size 60x30
        // gives (130,55) as the drop origin.
        bsPos = CGPoint.ccp(bsPos.x + bsSize.width / 2, bsPos.y + bsSize.height / 2);
        ServiceLocator.getMap().showBonuses(dropItems, bsPos);
    }

    // Upgrading

    public boolean isUpgradingNow() {
        return state() == STATE_UPGRADING;
    }

    public boolean tryToUpgrade() {
        // Checks run in order: an upgrade already in progress, then the level cap; only when both
        // pass does the upgrade window open and true return.
        if (isUpgradingNow()) {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById("buildingUpgradingText"),
                    Game.getStringById(R.string.buttonOkText),
                    null);
            return false;
        }

        if (upgradeLevel() >= MAX_BUILDING_LEVEL) {
            String message = Game.getStringById(R.string.exp_center_upgrade_limit);
            AlertLayer.showAlert(
                    Game.getStringById(R.string.expeditionary_center),
                    message,
                    Game.getStringById(R.string.buttonOkText),
                    null);
            return false;
        }

        ExpeditionBuildingUpgradeWindow.show(this);

        return true;
    }

    @Override
    public void upgradeEnd() {
        super.upgradeEnd();
        // Both calls read upgradeLevel() after the base upgradeEnd has run.
        AchievementsLogic.sharedLogic().setValue(upgradeLevel(), "expedition_center_upgrade_level");
        ServiceLocator.getExpeditionManager().centerUpgraded(upgradeLevel());
    }

    public String upgradeText() {
        String text = "<b>" + Game.getStringById(R.string.exploration_center_upgrade_unlocks) + "</b>";

        ExpeditionManager expManager = ServiceLocator.getExpeditionManager();
        // Describes the level the next upgrade reaches: from level 4 it checks agents with
        // buildingLevel 5, expeditions with lockedLevel 5, and limits.get(5).
        int nextUpgradeLevel = upgradeLevel() + 1;

        ArrayList<Object> agents = StaticInfo.instance().getAgents();
        ArrayList<Object> expeditions = StaticInfo.instance().getExpeditions();
        ArrayList<Object> limits = (ArrayList<Object>) StaticInfo.instance().getExpeditionCenter().get("limits");

        boolean hasNewAgent = false;
        for (Object agentOb : agents) {
            HashMap<String, Object> agentData = (HashMap<String, Object>) agentOb;
            // Levels are compared as floats against the int target, so stored values 5 and 5.0
            // both match.
            if (AndroidHelpers.getFloatValue(agentData.get("buildingLevel")) == nextUpgradeLevel) {
                hasNewAgent = true;
                Game.getStringById(String.valueOf(agentData.get("name")));
            }
        }

        boolean hasNewLocation = false;
        String newLocationName = "";
        for (Object expOb : expeditions) {
            HashMap<String, Object> expData = (HashMap<String, Object>) expOb;
            // If several expeditions unlock at the same level, only the last one's name is kept.
            if (AndroidHelpers.getFloatValue(expData.get("lockedLevel")) == nextUpgradeLevel) {
                hasNewLocation = true;
                newLocationName = Game.getStringById("expedition_" + expData.get("name"));
            }
        }

        boolean hasNewDailyCount = false;
        boolean hasNewExpsAtOnce = false;
        boolean hasNewMaxTourists = false;
        int newDailyCount = 0;
        int newExpsAtOnce = 0;
        int newMaxTourists = 0;
        // Limits are indexed by level, and past the end of the list no limit lines are added. Each
        // limit is reported only if it exceeds the manager's current value; dailyCount 6 against a
        // current 5 adds a daily line showing 6.
        if (nextUpgradeLevel >= 0 && nextUpgradeLevel < limits.size()) {
            HashMap<String, Object> limit = (HashMap<String, Object>) limits.get(nextUpgradeLevel);
            newDailyCount = AndroidHelpers.getIntValue(limit.get("dailyCount"));
            newExpsAtOnce = AndroidHelpers.getIntValue(limit.get("expeditionsAtOnce"));
            newMaxTourists= AndroidHelpers.getIntValue(limit.get("maxTourists"));
            hasNewDailyCount = newDailyCount > expManager.limitDailyCount();
            hasNewExpsAtOnce = newExpsAtOnce > expManager.limitExpeditionsAtOnce();
            hasNewMaxTourists = newMaxTourists > expManager.limitMaxTourists();
        }

        if (hasNewAgent) {
            text += "<br>" + Game.getStringById(R.string.exped_new_agent);
        }
        if (hasNewLocation) {
            text += "<br>" + Game.getStringById(R.string.exped_new_location) + " " + newLocationName;
        }
        if (hasNewDailyCount) {
            // The localized string is used as a format pattern, so it needs one integer
            // placeholder for the new value.
            text += String.format("<br>" + Game.getStringById(R.string.exped_new_daily_limit), newDailyCount);
        }
        if (hasNewExpsAtOnce) {
            text += String.format("<br>" + Game.getStringById(R.string.exped_new_at_once_limit), newExpsAtOnce);
        }
        if (hasNewMaxTourists) {
            text += String.format("<br>" + Game.getStringById(R.string.exped_new_max_tourists_limit), newMaxTourists);
        }

        return text;
    }
}
