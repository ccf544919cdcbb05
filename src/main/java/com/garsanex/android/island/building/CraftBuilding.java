/*
 * Runs timed enchant crafts for a building on the island map and keeps them in two lists of
 * name-keyed maps. startEnchant adds an entry with a start time to enchantInProgress.
 * expireEnchants, run on load and on each updateStateTimeout, moves entries whose configured time
 * has passed into craftsCompleted through completeEnchant. collectCraft takes one entry out,
 * grants the resource and any bonus drop, and queues a reward window. A completion badge tracks
 * craftsCompleted: it is static when the craft window is open and pulsing otherwise, and
 * completionHandled stops it from being shown twice until removeBadge resets it. Achievement
 * counters decide the building key and a one-time raise to level 3.
 */
package com.garsanex.android.island.building;

import android.widget.LinearLayout;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.bridge.CraftBuildingQuest;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BuildingViewDialog;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.CraftBuildingWindow;
import com.garsanex.android.island.dialogs.CraftUpdateDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;

public class CraftBuilding extends BaseBadge implements ValueProvider {
    /**
     * Single-method callback; startCraft runs it when its warning dialog is answered, or right
     * after opening the update dialog.
     */
    public interface CraftCallback {
        public void onDone();
    }

    /**
     * Persisted under "isUnlocked" and restored by loadSaveData.
     */
    private boolean isUnlocked;
    /**
     * Grows by one on each successful spend in getBaseCost and by the argument of shiftStartTime;
     * saved as "mEnergyCount" and returned by getCount.
     */
    private int energyCount;

    /**
     * Each entry is a map with a "name" and a "startTime" in epoch milliseconds. loadSaveData can
     * replace this list object with the saved one, so a reference taken earlier stops seeing
     * changes.
     */
    public ArrayList<Object> enchantInProgress = new ArrayList<Object>();
    /**
     * Entries keep the same map they had in enchantInProgress. While this list is non-empty the
     * completion badge is expected, and collectCraft drains it one entry at a time.
     */
    public ArrayList<Object> craftsCompleted = new ArrayList<Object>();
    /**
     * Resolved once, when the building is constructed, from the current user profile; it supplies
     * craft times and receives the collected resource.
     */
    private ResourceManager craftData = ServiceLocator.getUserProfile().getResourceManager();

    /**
     * Set once a completion badge has been shown, so further calls to showCompletedBadge do
     * nothing; cleared by removeBadge.
     */
    private boolean completionHandled = false;

    /**
     * True while the badge on screen is the pulsing one from getLuxuryExchangeRate; saved as
     * "_badgeMustPulse" so loading rebuilds the same kind of badge.
     */
    private Boolean mustPulse = false;
    private boolean pulsing = false;
    /**
     * Registered with the event bus in the constructor; when "NotifyGameLoaded" fires it runs
     * getExchangeRate again.
     */
    private EventListener gameLoadedListener;

    public CraftBuilding(IslandMap imap, String itemName) {
        super(imap, itemName);

        badgeOffset = org.cocos2d.m.d.a(0.0F, -10.0F);

        gameLoadedListener = new EventListener("NotifyGameLoaded") {
            @Override
            public void onEvent(Object sender, Object param) {
                getExchangeRate();
            }
        };
        EventBus.getInstance().addListener(gameLoadedListener);
    }

    @Override
    public QuestListener createAction() {
        return new CraftBuildingQuest(islandMap, this);
    }

    @Override
    public void mirrorSprites() {
        if (isUpgrading()) {
            BuildingViewDialog.show(this);
        } else {
            CraftBuildingWindow.show(this);
        }
        CounterManager.getInstance().add(1, "craftBuildingClick");
        // removeBadge also clears completionHandled. The lines below then put back a static
        // completion badge if crafts are still waiting, and createBadge clears mustPulse, so
        // opening the window turns a pulsing badge into a still one.
        removeBadge();
        if ( craftsCompleted.size() > 0 && badge == null ) {
            loadLayout("enchant_complete_badge.png");
            createBadge();
        }
    }

    @Override
    public boolean isPlaceable() {
        return false;
    }

    public void setPulsing(boolean value) {
        pulsing = value;
    }

    public boolean isPulsing() {
        return pulsing;
    }

    public void onBuildFinished() {
        // Activates the building and moves it to state 3. Raising both
        // "count_craft_building_builded" counters here makes the level raise in getExchangeRate
        // impossible afterwards, because it needs the "_after_168" one at 0.
        activated = true;
        setState(3);
        AchievementManager.getInstance().increaseCounter(1, "count_craft_building_builded");
        AchievementManager.getInstance().increaseCounter(1, "count_craft_building_builded_after_168");
        AchievementManager.getInstance().increaseCounter(1, "count_craft_building_level_for_achievement");
    }

    public void showCompletedBadge() {
        // Acts once per batch of completions: static badge if the craft window is open, pulsing
        // badge otherwise. completionHandled is set in both cases, so later completions add no
        // badge until removeBadge clears the flag.
        if (craftsCompleted.size() > 0 && !completionHandled) {
            if (CraftBuildingWindow.isShowing()) {
                loadLayout("enchant_complete_badge.png");
                createBadge();
            } else {
                getLuxuryExchangeRate();
            }
            completionHandled = true;
        }
    }

    @Override
    public void createBadge() {
        // While the controller reports dirty, neither the badge nor either flag changes.
        if (ServiceLocator.getGameController().isDirty())
            return;

        super.createBadge();
        // Records that the badge now shown is the static kind, so a save made after this point
        // restores a static badge.
        mustPulse = false;

        completionHandled = true;
    }

    // Shows a pulsing "craft complete" badge above the building
    private void getLuxuryExchangeRate() {
        // Same dirty guard as createBadge: while it holds, no badge is created and mustPulse is
        // not touched.
        if (ServiceLocator.getGameController().isDirty())
            return;

        // Only one badge exists at a time. If any badge is already present, static or pulsing,
        // nothing changes and mustPulse keeps its value.
        if (badge == null) {
            mustPulse = true;
            badge = new ClickableNode("enchant_complete_badge.png");
            // Arriving at the badge calls this building's onReset; leaving it does nothing.
            badge.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    CraftBuilding.this.onReset();
                }

                @Override
                public void onLeave() {

                }
            });

            updateBadgePosition();

            org.cocos2d.a.d.n animation = org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.25F, 1.0F),
                    org.cocos2d.a.d.m.a(0.25F, 0.9F));
            badge.runAction(org.cocos2d.a.a.c.a(animation));

            // Adds the badge to the "map" layer at z 5, to the map view and to the map's
            // updatables, so it is drawn and updated with the map.
            ServiceLocator.getResourceLoader().getLayer("map").addChild(badge, 5);
            islandMap.getMapView().addChildToLayer(badge, true);
            islandMap.addUpdatable(badge);
        }
    }

    @Override
    protected void updateBadgePosition() {
        if (badge != null) {
            // The first coordinate adds half of the sprite's and half of the badge's content size
            // to the sprite position; the second adds the sprite's full content size. badgeOffset
            // is added to both.
            badge.setPosition(
                    sprite.getPosition().a + (sprite.getContentSizeRef().a / 2) + (badge.getContentSizeRef().a / 2) + badgeOffset.a,
                    sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
        }
    }

    public void showQuestBadgeIfReady() {
        // Shows the animated quest-info badge only on an activated building that has never been
        // clicked, judged by the "craftBuildingClick" counter that mirrorSprites raises. Skipped
        // while dirty.
        if (ServiceLocator.getGameController().isDirty())
            return;

        if ((CounterManager.getInstance().get("craftBuildingClick") == 0 && activated)) {
            loadLayout("quest_badge_info.png");
            showBadgeAnimated();
        }
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        // The key is optional; without it, activated keeps its current value before the base load
        // runs.
        if (data.containsKey("isActivated")) {
            activated = (Boolean) data.get("isActivated");
        }
        super.loadSaveData(data);
        // Both keys must be present, as toSaveMap always writes them; a missing one unboxes null
        // and throws NullPointerException.
        isUnlocked = (Boolean) data.get("isUnlocked");
        energyCount = (Integer) data.get("mEnergyCount");

        if (data.containsKey("enchantInProgress")) {
            enchantInProgress = (ArrayList<Object>) data.get("enchantInProgress");
        }

        if (data.containsKey("mCraftsCompleted")) {
            craftsCompleted = (ArrayList<Object>) data.get("mCraftsCompleted");
        }
        mustPulse = CommonUtils.toBoolean(data.get("_badgeMustPulse"));

        // Badge work runs in a fixed order: quest badge, then expiry, then the completion badge,
        // then the level check.
        showQuestBadgeIfReady();

        // Runs before the badge choice so crafts that finished while the game was closed already
        // sit in craftsCompleted. completeEnchant may itself add a badge through
        // showCompletedBadge.
        expireEnchants();

        // A saved pulsing badge comes back pulsing; otherwise waiting crafts get the static badge.
        // getLuxuryExchangeRate does nothing if a badge already exists, for example one created
        // during expireEnchants.
        if (mustPulse)
            getLuxuryExchangeRate();
        else
        if (craftsCompleted.size() > 0) {
            loadLayout("enchant_complete_badge.png");
            createBadge();
        }

        getExchangeRate();
    }

    // Raises the building to level 3 for players who built it before the level counters existed
    private void getExchangeRate() {
        // All six conditions must hold. Example: muted, not dirty, level 0,
        // "craft_building_build_after_168" at 0, builded 1 and builded_after_168 0. That gives
        // level 3 and sets the upgrade counter to 3, so getCraftBuildingKey returns
        // "craft_building_04".
        if (ServiceLocator.getGameController().isMuted() && !ServiceLocator.getGameController().isDirty() && getUpgradeLevel() == 0 &&
                AchievementManager.getInstance().getCounter("craft_building_build_after_168") == 0 &&
                AchievementManager.getInstance().getCounter("count_craft_building_builded") != 0 &&
                AchievementManager.getInstance().getCounter("count_craft_building_builded_after_168") == 0) {
            upgradeLevel = 3;
            AchievementManager.getInstance().setCounter(3, "count_craft_building_upgrade");
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        // Adds the keys that loadSaveData reads back; the two craft lists go in as the same list
        // objects the fields hold.
        HashMap<String, Object> map = super.toSaveMap();
        map.put("isUnlocked", isUnlocked);
        map.put("enchantInProgress", enchantInProgress);
        map.put("mEnergyCount", energyCount);
        map.put("mCraftsCompleted", craftsCompleted);
        map.put("_badgeMustPulse", mustPulse);
        return map;
    }

    public void startEnchant(String name) {
        // Has no duplicate check. Two entries with the same name can coexist, and completeEnchant
        // then moves only the last one that matches.
        HashMap<String, Object> enchant = new HashMap<String, Object>();
        enchant.put("name", name);
        enchant.put("startTime", System.currentTimeMillis());
        enchantInProgress.add(enchant);
    }

    public ArrayList<Object> getEnchantInProgress() {
        // Returns the live list, so changes made by the caller affect this building's state and
        // its save.
        return enchantInProgress;
    }

    public void completeEnchant(String name) {
        HashMap<String, Object> completeItem = null;
        // Keeps scanning after a match and takes the last entry with that name. An entry with no
        // "name" throws NullPointerException on equals; if nothing matches, nothing changes.
        for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>)(Object)enchantInProgress) {
            if (item.get("name").equals(name))
                completeItem = item;
        }

        if (completeItem != null) {
            enchantInProgress.remove(completeItem);
            craftsCompleted.add(completeItem);

            // Called on every completion, but it only acts the first time until removeBadge resets
            // completionHandled.
            showCompletedBadge();
        }
    }

    public HashMap<String, Object> findEnchant(String name) {
        // Returns the first entry with the given name. A null or empty list, or no match, returns
        // null; entries without "name" are skipped.
        if (enchantInProgress == null || enchantInProgress.size() == 0) {
            return null;
        }

        HashMap<String, Object> foundEnchant = null;
        for (Object item : enchantInProgress) {
            if (((HashMap<String, Object>) item).containsKey("name")) {
                if (((String)((HashMap<String, Object>) item).get("name")).equals(name)) {
                    foundEnchant = (HashMap<String, Object>) item;
                    break;
                }
            }
        }
        return foundEnchant;
    }

    public boolean hasEnchant(String name) {
        // Uses the same matching as findEnchant but returns only whether a match exists; a null
        // list gives false.
        boolean foundEnchant = false;

        if (enchantInProgress != null) {
            for (Object item : enchantInProgress) {
                if (((HashMap<String, Object>) item).containsKey("name")) {
                    if (((String) ((HashMap<String, Object>) item).get("name")).equals(name)) {
                        foundEnchant = true;
                        break;
                    }
                }
            }
        }

        return foundEnchant;
    }

    public void expireEnchants() {
        // Collects names first and completes them after the loop, because completeEnchant removes
        // from enchantInProgress and removing inside this for-each would throw
        // ConcurrentModificationException.
        ArrayList<String> readyEnchants = new ArrayList<String>();
        for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>)(Object)enchantInProgress) {
            String itemName = (String)item.get("name");
            // Looks the entry up again by name, so with duplicate names each one is judged by the
            // first entry's start time.
            HashMap<String, Object> enchant = findEnchant(itemName);
            if (enchant != null && enchant.containsKey("startTime")) {
                long startTime = CommonUtils.toLong(enchant.get("startTime"));
                // The craft time is in seconds and is scaled by 1000 to match the millisecond
                // start time; a time of 0 never expires here. Example: start 1,000,000 with time
                // 60 becomes ready once the clock passes 1,060,000.
                long enchantTime = craftData.getCraftSubtypeCount(itemName, "time");
                if (enchantTime != 0) {
                    if (startTime + enchantTime * 1000 < System.currentTimeMillis())
                        readyEnchants.add(itemName);
                }
            }
        }

        for (String itemName : readyEnchants) {
            completeEnchant(itemName);
        }
    }

    @Override
    public String getConstructingName() {
        // Place name and upgrade title follow this, switching from "constructing5" to
        // "craft_building" once activated is set by onBuildFinished or a save.
        return activated ? "craft_building" : "constructing5";
    }

    @Override
    public String getPlaceName() {
        return getConstructingName();
    }

    @Override
    public String getUpgradeTitle() {
        return getConstructingName();
    }

    @Override
    public void updateStateTimeout() {
        // While dirty, both the base timeout and the enchant expiry are skipped.
        if (ServiceLocator.getGameController().isDirty())
            return;

        super.updateStateTimeout();

        expireEnchants();
    }

    public boolean getBaseCost() {
        // On success, spends energy through the user profile and counts it in energyCount.
        // Otherwise shows the not-enough-energy window and returns false with nothing changed.
        boolean haveEnough = true;

        if (ServiceLocator.getUserProfile().hasEnergy(-1)) {
            ++energyCount;
            ServiceLocator.getUserProfile().consumeEnergy(-1);
        } else {
            haveEnough = false;
            WindowUtils.showNotEnoughEnergy();
        }

        return haveEnough;
    }

    public void shiftStartTime(int time) {
        // Changes energyCount only, not any enchant start time; a negative argument lowers it.
        energyCount += time;
    }

    @Override
    public int getCount() {
        return energyCount;
    }

    public boolean isUpgrading() {
        return getState() == 4;
    }

    @Override
    public boolean isFirstPartOnly() {
        return false;
    }

    public void startCraft(final CraftCallback callback, CraftCallback placeCallback) {

        MessageDialog.Callback contCallback = new MessageDialog.Callback() {
            @Override
            public void onConfirm() {
                // The wrapper allows a null callback.
                if (callback != null)
                    callback.onDone();
            }
        };

        String title;
        String message;
        // проверяем доступность
        if (getEnchantInProgress() != null && getEnchantInProgress().size() > 0) {
            title =IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            message = IslandGameController.getLocalizedStringById(R.string.craftItemWindowBusy);
            MessageDialog.show(title, message, IslandGameController.getLocalizedStringById(R.string.buttonOkText), contCallback, null, null, contCallback);
        } else
        if (isUpgrading()) {
            title =IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            message = IslandGameController.getLocalizedString("craft_building_upgrade_now");
            MessageDialog.show(title, message, IslandGameController.getLocalizedStringById(R.string.buttonOkText), contCallback, null, null, contCallback);
        } else
        if (craftsCompleted != null && craftsCompleted.size() > 0) {
            title =IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            message = IslandGameController.getLocalizedString("craft_building_take_enchant_first");
            MessageDialog.show(title, message, IslandGameController.getLocalizedStringById(R.string.buttonOkText), contCallback, null, null, contCallback);
        } else
        if (getUpgradeLevel() >= 3) {
            title = IslandGameController.getLocalizedStringById(R.string.craft_main_window_title);
            message = IslandGameController.getLocalizedStringById(R.string.craft_building_upgrade_2);
            MessageDialog.show(title, message, IslandGameController.getLocalizedStringById(R.string.buttonOkText), contCallback, null, null, contCallback);
        } else {
            CraftUpdateDialog.show(this, placeCallback);
            contCallback.onConfirm();
        }

    }

    public static String getCraftBuildingKey() {
        // Example: 1 build and 2 upgrades give "craft_building_03". Because the leading zero is
        // fixed text, a sum of 10 gives "craft_building_010".
        return "craft_building_0" + String.valueOf(AchievementManager.getInstance().getCounter("count_craft_building_builded")+
                AchievementManager.getInstance().getCounter("count_craft_building_upgrade"));
    }

    @Override
    public void detach() {
        super.detach();
        // Also drops the "craft_building" entry from the achievement tracker.
        ServiceLocator.getAchievementTracker().remove("craft_building");
    }

    public boolean getOrigPrice() {
        return activated;
    }

    public boolean hasCompleted(String name) {
        // Both hasCompleted and findCompleted return the first completed entry whose name matches,
        // skipping entries without "name"; no match gives false or null.
        for (Object item : craftsCompleted) {
            if (((HashMap<String, Object>) item).containsKey("name"))
                if (((String) ((HashMap<String, Object>) item).get("name")).equals(name))
                    return true;
        }
        return false;
    }

    public HashMap<String, Object> findCompleted(String name) {
        for (Object item : craftsCompleted) {
            if (((HashMap<String, Object>) item).containsKey("name"))
                if (((String) ((HashMap<String, Object>) item).get("name")).equals(name))
                    return (HashMap<String, Object>) item;
        }
        return null;
    }

    public ArrayList<Object> getCompletedCrafts() {
        return craftsCompleted;
    }

    public void collectCraft(String name) {
        // Takes the last completed entry with the name and removes it, dropping the badge once
        // none remain. It then grants one unit, rolls the "dropBonus" table if the resource
        // description has one, logs and counts the craft, and queues the reward window in a
        // Runnable.
        HashMap<String, Object> completeItem = null;
        for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>)(Object)craftsCompleted) {
            if (item.get("name").equals(name))
                completeItem = item;
        }

        if (completeItem != null) {
            craftsCompleted.remove(completeItem);
            if (craftsCompleted.size() == 0)
                removeBadge();

            // An entry without "name" leaves enchantName empty; addResource still runs with it,
            // but the drop lookup is skipped.
            String enchantName = "";
            if (completeItem.containsKey("name")) {
                enchantName = (String)completeItem.get("name");
            }
            craftData.addResource(enchantName, 1);
            boolean needShowDrop = false;
            ArrayList<RewardItem> drop = new ArrayList<RewardItem>();
            if (!enchantName.equals("")) {
                HashMap<String, Object> enchantPrototype = ServiceLocator.getUserProfile().getResourceManager().getDescription(enchantName);
                if (enchantPrototype != null && enchantPrototype.containsKey("dropBonus")) {
                    BonusTable table = BonusTable.loadByName((String)enchantPrototype.get("dropBonus"));
                    drop = ServiceLocator.getServerStore().rollBonus(table);
                    needShowDrop = true;
                }
            }

            EventLogger.getInstance().logEvent("enchant_action_craft", "itemId", enchantName);

            // Copied into finals so the Runnable can read them after this method returns.
            final String itemId = enchantName;
            final boolean hasDrop = needShowDrop;
            final ArrayList<RewardItem> dropList = drop;
            final String title = ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(enchantName);

            AchievementManager.getInstance().increaseCounter(1, "count_craft_enchants");
            // Per-item counter; for name "x" it counts under "x_craft_complete".
            AchievementManager.getInstance().increaseCounter(1, name + "_craft_complete");

            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    String message = IslandGameController.getLocalizedStringById(R.string.craft_completed_title);
                    message = String.format(IslandGameController.getLocalizedStringById(R.string.craft_completed_alert), title);
                    ArrayList<HashMap<String, Object>> rewards = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> reward = new HashMap<String, Object>();
                    reward.put("name", itemId);
                    reward.put("count", 1);
                    rewards.add(reward);

                    // The crafted item's row of count 1 comes first. Each drop then adds its title
                    // to the message and its own name/count row.
                    if (hasDrop && dropList != null && dropList.size() > 0) {
                        String dropNames = "";
                        for (RewardItem item : (ArrayList<RewardItem>)(Object)dropList) {
                            dropNames += ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(item.getDropName());
                            HashMap<String, Object> reward2 = new HashMap<String, Object>();
                            reward2.put("name", item.getDropName());
                            reward2.put("count", item.getAmount());
                            rewards.add(reward2);
                        }
                        message += "\n\n" + String.format(IslandGameController.getLocalizedStringById(R.string.craft_completed_alert_additional_drop), dropNames);
                    }

                    if (SocialSharing.isFacebookLoggedIn() && Facebook3.hasPublishPermission()) {
                    }

                    WindowUtils.showInfoWindow(rewards, message, IslandGameController.getLocalizedStringById(R.string.craft_completed_title), 2, name);
                }
            });

            SocialSharing.postTwitterItem(name);
            // Runs right after the window is queued, without waiting for it to show.
            EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
        }
    }

    @Override
    public void setState(int value) {
        // Must run before super.setState so that state still holds the old value. The first move
        // from 0 to 1 adds the quest action to the tracker unless action is null or already
        // tracked.
        if (action != null && !ServiceLocator.getAchievementTracker().contains(action)) {
            if (state == 0 && value == 1) {
                ServiceLocator.getAchievementTracker().add(action);
            }
        }
        super.setState(value);
    }

    @Override
    public void removeBadge() {
        super.removeBadge();
        // Clearing the flag lets the next completion or restoreEnergyState show a badge again.
        completionHandled = false;
    }

    @Override
    public void saveEnergyState() {
        removeBadge();
    }

    @Override
    public void restoreEnergyState() {
        // Because saveEnergyState went through removeBadge, completionHandled is clear here, so
        // waiting crafts get their badge back.
        showCompletedBadge();
    }

    @Override
    public void upgrade() {
        super.upgrade();

        // The upgrade counter feeds getCraftBuildingKey; the event is sent after the base upgrade
        // so listeners see the new level.
        AchievementManager.getInstance().increaseCounter(1, "count_craft_building_upgrade");
        AchievementManager.getInstance().increaseCounter(1, "count_craft_building_level_for_achievement");

        EventBus.getInstance().notifyListeners("mNotifyUpdateBuildingLevel", null, null);
    }

    @Override
    public void fillInfoLayout(BuildingWindow.InfoCallback callback, LinearLayout contentView) {
        // Rebuilds the panel: upgrading caption, next level (upgradeLevel + 1), remaining time in
        // state 4, and enchants of level upgradeLevel + 2; at level 1 it lists level-3 enchants.
        contentView.removeAllViews();
        contentView.addView(createPlainTextView(IslandGameController.getLocalizedStringById(R.string.buildingUpgradingText), "#0E760E", true));
        contentView.addView(createInfoRow(IslandGameController.getLocalizedString("upgradeLevelComplexText1"), String.valueOf(upgradeLevel + 1), "building_level.png", 0));

        // Stays null outside state 4, so onComplete at the end can only fire while upgrading, once
        // the remaining time is 0 or less.
        Integer timeRemain = null;
        switch (state) {
            case 4:
                timeRemain = (int) getRemainingTime();
                String timeTemplate = IslandGameController.getLocalizedStringById(R.string.buildingUpgradingComplexTextValue);
                contentView.addView(createInfoRow(IslandGameController.getLocalizedStringById(R.string.buildingUpgradingComplexTextCaption), String.format(timeTemplate, IslandUtils.formatDuration(timeRemain)), "constract_time.png", 1));
                break;
        }

        ArrayList<String> enchants = ServiceLocator.getUserProfile().getResourceManager().getEnchantsOfLevel(getUpgradeLevel() + 2);
        if (enchants != null && enchants.size() > 0) {
            String enchantList = "";
            for (String enchantName : enchants) {
                enchantList += ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(IslandGameController.getLocalizedString(enchantName)) + " ";
            }
            String enchantsTemplate = "<br>" + String.format(IslandGameController.getLocalizedStringById(R.string.craft_building_upgrade_short), enchantList);
            contentView.addView(createTextView(enchantsTemplate, "#733600", false, true));
        }

        if (timeRemain != null && timeRemain <= 0 && callback != null) {
            callback.onComplete();
        }
    }

    public QuestListener getBuilding() {
        return this.action;
    }
}
