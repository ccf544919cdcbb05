/*
 * Runs a building that crafts enchant items over time. Each craft is a map holding "name" and
 * "startTime" in an in-progress list. checkEnchants, called from update and loadFromDictionary,
 * moves a craft to the completed list once the resource manager's "time" for that name, in
 * seconds, has passed. takeCraftedEnchant then hands it to the player's resources. Completed
 * crafts drive a badge over the building sprite, which pulses or stays static, and
 * dictionary/loadFromDictionary persist the lists, energy and badge mode under matching keys.
 * tryToUpgrade only lets an upgrade start when nothing is crafting or waiting, no upgrade is
 * running and the level cap is not reached; achievement counters bumped here feed checkLevel and
 * levelForSync.
 */
package com.garsanex.android.island.buildings;

import android.view.View;
import android.widget.LinearLayout;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.activators.CraftActivator;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.CraftBuildingInUpgradeWindow;
import com.garsanex.android.island.ui.CraftBuildingUpgradeWindow;
import com.garsanex.android.island.ui.CraftBuildingWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class CraftBuilding extends ActivatingBuilding implements AccumulatingEnergyBuilding
{
    /**
     * tryToUpgrade refuses once upgradeLevel() reaches MAX_BUILDING_LEVEL - 1, so upgrades stop at
     * level 3, which is shown to the player as level 4.
     */
    public static final int MAX_BUILDING_LEVEL = 4;
    /**
     * Goes up by one per successful applyEnergy, which also spends one profile energy, or by any
     * amount through addEnergy; it is saved under "mEnergyCount".
     */
    private int mEnergyCount;
    /**
     * Entries are HashMaps with "name" and "startTime" in epoch milliseconds; saved under the key
     * "enchantInProgress", and a loaded list replaces this one as a whole.
     */
    public ArrayList<Object> mCraftsInProgress;
    /**
     * Holds the same map objects moved out of mCraftsInProgress, startTime included, until
     * takeCraftedEnchant removes them.
     */
    public ArrayList<Object> mCraftsCompleted;
    private boolean mIsUnlocked;

    private ResourceManager manager;
    /**
     * Set once a completion badge has been requested, so checkForBadge does not add it twice;
     * removeBadge clears it so a later completion can show the badge again.
     */
    private boolean mCraftCompletedBadge = false;
    /**
     * True while the pulsing badge from addBadgeWork is wanted and cleared by addStaticBadge; it
     * is persisted so a reload brings back the same badge style.
     */
    private Boolean _badgeMustPulse = false;

    /**
     * Only the setter and getter below touch this flag.
     */
    private boolean _isCraftWindowOpened = false;

    /**
     * The lists start empty so the lookup and completion methods work before any load. The
     * observer runs checkLevel again when "NotifyGameLoaded" is posted, because checkLevel does
     * nothing while getGameStarter() is false.
     */
    public CraftBuilding(LogicMap map, String id)
    {
        super(map, id);
        mCraftsInProgress = new ArrayList<>();
        mCraftsCompleted = new ArrayList<>();
        manager = ServiceLocator.getProfileState().getResourceManager();

        mBadgeOffset = CGPoint.make(0, -10);

        mNotifyGameLoad = new NotificationObserver("NotifyGameLoaded")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                checkLevel();
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyGameLoad);

    }
    /**
     * Holds the observer that the constructor creates and registers with the default
     * NotificationCenter.
     */
    private NotificationObserver mNotifyGameLoad;

    @Override
    public QuestActivator createActivator()
    {
        return new CraftActivator(_map, this);
    }

    /**
     * Opens the in-upgrade window while upgrading and the craft window otherwise, then counts the
     * click under "craftBuildingClick", which stops addQBadge from showing its info badge. The
     * current badge is removed; if completed crafts remain and no badge is left, a static
     * completion badge takes its place, so a pulsing badge turns static after a click.
     */
    @Override
    public void activatedClick()
    {
        if (isUpgradingNow())
        {
            CraftBuildingInUpgradeWindow.show(this);
        } else {
            CraftBuildingWindow.show(this);
        }
        GameCounters.instance().addValue(1, "craftBuildingClick");
        removeBadge();
        if (mCraftsCompleted.size() > 0 && mBadge == null)
        {
            String imageName = "enchant_complete_badge.png";
            setQuestBadgeName(imageName);
            addStaticBadge();
        }
    }

    public void setIsCraftWindowOpened(boolean isOpened) {
        _isCraftWindowOpened = isOpened;
    }

    public boolean getIsCraftWindowOpened() {
        return _isCraftWindowOpened;
    }

    /**
     * Besides switching to STATE_WORKING, bumps three achievement counters;
     * "count_craft_building_builded" is read back by checkLevel and levelForSync.
     */
    public void activate()
    {
        mIsActivated = true;
        setState(STATE_WORKING);

        AchievementsLogic.sharedLogic().addValue(1, "count_craft_building_builded");

        //achievements
        AchievementsLogic.sharedLogic().addValue(1, "count_craft_building_builded_after_168");
        AchievementsLogic.sharedLogic().addValue(1, "count_craft_building_level_for_achievement");

    }

    /**
     * Adds at most one badge per run of completed crafts. It uses the static badge while the craft
     * window is open and the pulsing one otherwise. The flag is set even when guest mode makes
     * both badge calls return early.
     */
    public void checkForBadge()
    {
        if (mCraftsCompleted.size() > 0)
        {
            if(!mCraftCompletedBadge)
            {
                if(CraftBuildingWindow.isWindowOpened())
                {
                    String imageName = "enchant_complete_badge.png";
                    setQuestBadgeName(imageName);
                    addStaticBadge();
                }
                else
                    addBadgeWork();
                mCraftCompletedBadge = true;
            }
        }
    }

    /**
     * In guest mode nothing is added and neither flag changes; otherwise the badge is marked
     * static and as already shown.
     */
    @Override
    public void addStaticBadge()
    {
        if (ServiceLocator.getGameService().isGuestMode()) return;

        super.addStaticBadge();
        _badgeMustPulse = false;
        mCraftCompletedBadge = true;
    }

    /**
     * Creates the pulsing badge only when no badge exists. It scales between 1.0 and 0.9 every
     * 0.25 s, so one full pulse takes 0.5 s, and touching it runs the building's onClick. It is
     * added to the "map" node at z-order 5, registered as clickable and kept as a secondary map
     * object.
     */
    private void addBadgeWork()
    {
        if (ServiceLocator.getGameService().isGuestMode()) return;

        if (mBadge == null)
        {
            _badgeMustPulse = true;
            mBadge = new ClickableImage("enchant_complete_badge.png");
            mBadge.setDelegate(new MapTouchDelegate() {
                public void onTouch()
                {
                    onClick();
                }

                @Override
                public void onShouldBeRemoved()
                {

                }

            });
            // Positioned before it is attached so it never shows at the origin.
            updateBadgePos();

            //pulse
            CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.0f), CCScaleTo.action(0.25f, 0.9f));
            CCRepeatForever action = CCRepeatForever.action(seq);
            mBadge.runAction(action);

            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
            _map.getGraphicsMap().addClickableObject(mBadge, true);

            _map.addSecondaryObject(mBadge);
        }
    }

    /**
     * Puts the badge's centre half a badge width to the right of the sprite's right half-width and
     * at the sprite's top edge, plus mBadgeOffset. Example: sprite at (100,50) sized 80x60, badge
     * 20 wide, offset (0,-10) gives x = 100+40+10+0 = 150 and y = 50-10+60 = 100.
     */
    protected void updateBadgePos()
    {
        if (mBadge != null)
        {
            mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + mBadge.getContentSizeRef().width/2 + mBadgeOffset.x,
                    spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
        }
    }

    /**
     * The info badge pulses only for an activated building that has never been clicked, because a
     * click makes "craftBuildingClick" non-zero.
     */
    public void addQBadge()
    {
        if (ServiceLocator.getGameService().isGuestMode()) return;

        if(GameCounters.instance().valueForCounter("craftBuildingClick") == 0 && mIsActivated)
        {
            String imageName = "quest_badge_info.png";
            setQuestBadgeName(imageName);
            addPulseBadge();
        }
    }

    /**
     * The isActivated flag is restored before the superclass load runs, so it is already current
     * during that load; buildingName() depends on it.
     */
    @Override
    public void loadFromDictionary(HashMap<String, Object> dict)
    {
        if (dict.containsKey("isActivated"))
            mIsActivated = (Boolean) dict.get("isActivated");

        super.loadFromDictionary(dict);

        mIsUnlocked = (Boolean) dict.get("isUnlocked");
        mEnergyCount = (Integer)dict.get("mEnergyCount");


        // A save that lacks either list key keeps the empty list created in the constructor.
        if (dict.containsKey("enchantInProgress"))
            mCraftsInProgress = (ArrayList<Object>)dict.get("enchantInProgress");

        if (dict.containsKey("mCraftsCompleted"))
            mCraftsCompleted = (ArrayList<Object>)dict.get("mCraftsCompleted");

        // The order matters here. checkEnchants may complete crafts whose time ran out while the
        // game was saved, and that can already add a badge through checkForBadge. The saved badge
        // style is then restored; addBadgeWork does nothing if a badge already exists.
        _badgeMustPulse = AndroidHelpers.getBooleanValue(dict.get("_badgeMustPulse"));

        addQBadge();
        checkEnchants();

        if(_badgeMustPulse)
            addBadgeWork();
        else if (mCraftsCompleted.size() > 0)
        {
            String imageName = "enchant_complete_badge.png";
            setQuestBadgeName(imageName);
            addStaticBadge();
        }

        checkLevel();
    }


    /**
     * Gives a level-0 building level 3 when "count_craft_building_builded" is non-zero but
     * "craft_building_build_after_168" and "count_craft_building_builded_after_168" are both zero.
     * activate raises both "builded" counters together, so it can never produce that mix.
     * "count_craft_building_upgrade" is also set to 3, so levelForSync reports the same level.
     */
    private void checkLevel()
    {
        if (!ServiceLocator.getGameService().getGameStarter()) return;

        if (ServiceLocator.getGameService().isGuestMode())
            return;


        if (upgradeLevel() == 0)
        {
            if ((AchievementsLogic.sharedLogic().valueForCounter("craft_building_build_after_168") == 0)
                    && (AchievementsLogic.sharedLogic().valueForCounter("count_craft_building_builded") != 0)
                    && (AchievementsLogic.sharedLogic().valueForCounter("count_craft_building_builded_after_168") == 0))
            {
                _upgradeLevel = 3;
                AchievementsLogic.sharedLogic().setValue(3, "count_craft_building_upgrade");
            }
        }
    }


    /**
     * Uses the same keys that loadFromDictionary reads; the two lists are put in as the live
     * objects, not copies.
     */
    @Override
    public HashMap<String, Object> dictionary()
    {
        HashMap<String, Object> dict = super.dictionary();

        dict.put("isUnlocked", mIsUnlocked);
        dict.put("enchantInProgress", mCraftsInProgress);
        dict.put("mEnergyCount", mEnergyCount);
        dict.put("mCraftsCompleted", mCraftsCompleted);
        dict.put("_badgeMustPulse", _badgeMustPulse);

        return dict;
    }

    /**
     * There is no check for duplicates, so starting the same name twice gives two entries;
     * startTime is the current wall-clock time in milliseconds.
     */
    public void addEnchantInProgress(String enchantName)
    {
        HashMap<String, Object> enh = new HashMap<>();

        enh.put("name", enchantName);
        enh.put("startTime", System.currentTimeMillis());

        mCraftsInProgress.add(enh);
    }

    public ArrayList<Object> getEnchantInProgress() {
        return mCraftsInProgress;
    }

    /**
     * Scans the whole list and keeps the last entry with that name. It removes that entry only
     * after the loop, so the list is not changed while being iterated. An unknown name changes
     * nothing.
     */
    public void completeEnchant(String enchantName)
    {
        HashMap enchantInProgress = null;

        Iterator<HashMap> it = (Iterator) mCraftsInProgress.iterator();
        while (it.hasNext())
        {
            HashMap ench = it.next();
            if (((String)ench.get("name")).equals(enchantName))
                enchantInProgress = ench;
        }

        if (enchantInProgress != null)
        {
            mCraftsInProgress.remove(enchantInProgress);

            mCraftsCompleted.add(enchantInProgress);
            checkForBadge();
        }
    }

    /**
     * Returns the first entry whose "name" matches, skipping entries without a name; it returns
     * null for a null or empty list.
     */
    public HashMap<String, Object> getEnchantInProgress(String enchantName) {
        if ((mCraftsInProgress == null) || (mCraftsInProgress.size() == 0)) {
            return null;
        }
        Iterator<HashMap> it = (Iterator) mCraftsInProgress.iterator();
        while (it.hasNext()) {
            HashMap ench = it.next();
            if ((!ench.containsKey("name")) || (!((String)ench.get("name")).equals(enchantName))) continue;
            return ench;
        }

        return null;
    }

    public boolean isEnchantInProgress(String enchantName)
    {
        if (mCraftsInProgress == null) return false;

        Iterator<HashMap> it = (Iterator) mCraftsInProgress.iterator();
        while (it.hasNext())
        {
            HashMap ench = it.next();
            if (ench.containsKey("name") && ((String)ench.get("name")).equals(enchantName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Due names are collected first and completed afterwards, because completeEnchant removes
     * entries from the list being iterated. The manager's "time" is in seconds and a time of 0
     * never completes. Example: startTime 1,000,000 ms and time 60 completes once the clock passes
     * 1,060,000 ms. With duplicate names the first entry's startTime decides, via
     * getEnchantInProgress.
     */
    public void checkEnchants()
    {
        ArrayList<String> completeEnchants = new ArrayList<String>();

        Iterator<HashMap> it = (Iterator) mCraftsInProgress.iterator();
        while (it.hasNext()) {
            HashMap ench = it.next();
            String enhName = (String)ench.get("name");
            HashMap<String, Object> enchInProgress = getEnchantInProgress(enhName);
            if (enchInProgress != null) {
                if (enchInProgress.containsKey("startTime")) {
                    long mills_craft_start = AndroidHelpers.getLongValue(enchInProgress.get("startTime"));
                    long enhTime = manager.getEnchantResourceCount(enhName, "time");
                    if (enhTime != 0 && (mills_craft_start + enhTime * 1000) < System.currentTimeMillis()) {
                        completeEnchants.add(enhName);
                    }
                }
            }
        }
        Iterator<String> iter = completeEnchants.iterator();
        while (iter.hasNext()) {
            String item = iter.next();
            completeEnchant(item);
        }
    }

    /**
     * While not activated the building uses the "constructing5" name; placing and working names
     * follow the same rule.
     */
    public String buildingName()
    {
        if (!mIsActivated)
            return "constructing5";
        else
            return "craft_building";
    }

    public String placingName()
    {
        return buildingName();
    }

    public String workingName()
    {
        return buildingName();
    }

    /**
     * The building can never be destroyed.
     */
    public boolean canDestroy() {
        return false;
    }

    /**
     * Guest mode skips the superclass update as well as craft completion.
     */
    public void update()
    {
        if (ServiceLocator.getGameService().isGuestMode()) return;

        super.update();
        checkEnchants();
    }

    /**
     * Checks the profile with canApplyEnergy(-1) before spending. On failure it shows the
     * not-enough-energy alert and leaves mEnergyCount unchanged.
     */
    public boolean applyEnergy()
    {
        if (ServiceLocator.getProfileState().canApplyEnergy(-1))
        {
            mEnergyCount += 1;
            ServiceLocator.getProfileState().applyEnergy(-1);

            return true;
        }
        else
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }
    }

    public void addEnergy(int e) {
        mEnergyCount += e;
    }

    public int getEnergyCount()
    {
        return mEnergyCount;
    }

    public boolean isFirstPartOnly() {
        return false;
    }

    //upgrade
    public void tryToUpgrade() {
        // Runs the same checks with no callbacks.
        tryToUpgrade(null, null);
    }

    public boolean isUpgradingNow() {
        return state() == STATE_UPGRADING;
    }

    /**
     * The checks run in a fixed order: crafts in progress, an upgrade already running, crafts
     * waiting to be taken, then the level cap. The first failing check shows its alert and
     * returns. onAlertButton, which runs defaultDelegate, is passed in two listener slots of each
     * alert. On success the upgrade window receives upgradeDelegate, and defaultDelegate also runs
     * at once.
     */
    public void tryToUpgrade(final CallbackDelegate defaultDelegate, CallbackDelegate upgradeDelegate) {
        AlertLayer.OnClickListener onAlertButton = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                if (defaultDelegate != null) {
                    defaultDelegate.call();
                }
            }
        };

        if ((getEnchantInProgress() != null) && (getEnchantInProgress().size() > 0)) {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById(R.string.craftItemWindowBusy),
                    Game.getStringById(R.string.buttonOkText),
                    onAlertButton, null, null, onAlertButton
            );
            return;
        }

        if(isUpgradingNow()) {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById("craft_building_upgrade_now"),
                    Game.getStringById(R.string.buttonOkText),
                    onAlertButton, null, null, onAlertButton
            );
            return;
        }

        if ((mCraftsCompleted != null) && (mCraftsCompleted.size() > 0))
        {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById("craft_building_take_enchant_first"),
                    Game.getStringById(R.string.buttonOkText),
                    onAlertButton, null, null, onAlertButton
            );
            return;
        }

        // With MAX_BUILDING_LEVEL 4 the cap is 3: level 2 may still upgrade, while level 3 gets
        // the max-level message.
        if (upgradeLevel() >= MAX_BUILDING_LEVEL - 1)
        {
            String message = Game.getStringById(R.string.craft_building_upgrade_2);
            AlertLayer.showAlert(Game.getStringById(R.string.craft_main_window_title),
                    message,
                    Game.getStringById(R.string.buttonOkText),
                    onAlertButton, null, null, onAlertButton
            );
            return;
        }

        CraftBuildingUpgradeWindow.show(this, upgradeDelegate);
        onAlertButton.onClick();
    }

    /**
     * Appends the sum of the built and upgrade counters to "craft_building_0". Example: 1 built
     * and 2 upgrades give "craft_building_03"; a sum of 10 gives "craft_building_010".
     */
    public static String levelForSync()
    {
        String str;
        long value = AchievementsLogic.sharedLogic().valueForCounter("count_craft_building_builded")
                +AchievementsLogic.sharedLogic().valueForCounter("count_craft_building_upgrade");
        str="craft_building_0"+String.valueOf(value);
        return (str);
    }

    /**
     * Also unregisters the quest activator under "craft_building".
     */
    @Override
    public void removeSelf()
    {
        super.removeSelf();

        ServiceLocator.getQuestService().unRegisterActivator("craft_building");
    }

    public boolean isActivate() {
        return mIsActivated;
    }

    /**
     * Entries without a "name" key are skipped rather than matched.
     */
    public boolean isEnchantCraftCompleted(String enchantName)
    {
        Iterator<HashMap> it = (Iterator) mCraftsCompleted.iterator();
        while (it.hasNext()) {
            HashMap item = it.next();
            if ((!item.containsKey("name")))
                continue;
            if (((String)item.get("name")).equals(enchantName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first completed entry with that name, or null.
     */
    public HashMap<String, Object> getEnchantCompleted(String itemName) {
        Iterator<HashMap> it = (Iterator) mCraftsCompleted.iterator();
        while (it.hasNext()) {
            HashMap item = it.next();
            if ((item.containsKey("name")) && (((String)item.get("name")).equals(itemName))) {
                return item;
            }
        }

        return null;
    }

    public ArrayList<Object> getEnchantsCompleted() {
        return this.mCraftsCompleted;
    }

    /**
     * Takes the last completed entry with that name and adds one of that resource. It applies any
     * "dropBonus" listed in the resource info at once. It logs the event and bumps the counters,
     * then shows the result window later. The badge goes away only when the completed list becomes
     * empty.
     */
    public void takeCraftedEnchant(final String enchantName)
    {
        HashMap enchantCompleted = null;
        Iterator<HashMap> it = (Iterator) mCraftsCompleted.iterator();
        while (it.hasNext()) {
            HashMap item = it.next();
            if (((String)item.get("name")).equals(enchantName)) {
                enchantCompleted = item;
            }
        }

        if (enchantCompleted != null) {
            mCraftsCompleted.remove(enchantCompleted);
            if (mCraftsCompleted.size() == 0) {
                removeBadge();
            }
            // resId stays empty when the entry has no name, and then the drop-bonus lookup is
            // skipped.
            String resId = "";
            if (enchantCompleted.containsKey("name")) {
                resId = (String)enchantCompleted.get("name");
            }
            manager.addResource(resId, 1);

            boolean hasDropBonus = false;
            ArrayList<BonusDropItem> dropBonus = new ArrayList<BonusDropItem>();

            if (!resId.equals("")) {
                HashMap<String, Object> ench2 = ServiceLocator.getProfileState().getResourceManager().getResourceInfo(resId);
                if ((ench2 != null) && (ench2.containsKey("dropBonus"))) {
                    String bonusString = (String)ench2.get("dropBonus");
                    Bonus bonus = Bonus.makeBonus(bonusString);
                    dropBonus = ServiceLocator.getBonuses().applyBonus(bonus);
                    hasDropBonus = true;
                }

            }

            LogManager.instance().logEvent("enchant_action_craft", "itemId", resId);
            final String name = ServiceLocator.getProfileState().getResourceManager().resourceName(resId);

            //achievements
            AchievementsLogic.sharedLogic().addValue(1, "count_craft_enchants");
            AchievementsLogic.sharedLogic().addValue(1, enchantName + "_craft_complete");
            ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_craft_complete_"+enchantName,statusPosition());

            // Final copies for use inside the Runnable below.
            final String finalResId = resId;
            final boolean finalDropBonusFound = hasDropBonus;
            final ArrayList<BonusDropItem> finalDropBonus = dropBonus;

            // View.post queues the window so it is built on the Android UI thread rather than the
            // caller's thread.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    String title = Game.getStringById(R.string.craft_completed_title);
                    String message = String.format(Game.getStringById(R.string.craft_completed_alert), name);

                    ArrayList<HashMap<String, Object>> resourcesList = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> resource = new HashMap<String, Object>();
                    resource.put("name", finalResId);
                    resource.put("count", 1);

                    resourcesList.add(resource);

                    // Each dropped item is added to the window's list with its amount. Their
                    // display names are joined with no separator into the extra line of the
                    // message.
                    if (finalDropBonusFound && finalDropBonus!=null && finalDropBonus.size() > 0) {
                        String bonusItems = "";
                        for (BonusDropItem item : finalDropBonus) {
                            bonusItems = bonusItems + ServiceLocator.getProfileState().getResourceManager().resourceName(item.getDropName());

                            HashMap<String, Object> resource2 = new HashMap<String, Object>();
                            resource2.put("name", item.getDropName());
                            resource2.put("count", item.getAmount());

                            resourcesList.add(resource2);
                        }

                        message = message + "\n\n" + String.format(Game.getStringById(R.string.craft_completed_alert_additional_drop), bonusItems);
                    }

                    if (SocialHelper.isFacebookConnected()) {
                        Facebook3.isPostPermissionGranted();
                    }
                    WindowUtils.showInfoWindowWithResources(resourcesList, message, Game.getStringById(R.string.craft_completed_title), 2, enchantName);
                }
            });

            SocialHelper.twCraftEnchant(enchantName);
            // Other windows are asked to refresh right away, before the posted alert has run.
            NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
        }
    }
    /**
     * Registers the quest activator only on the move from STATE_PLACING to STATE_BUILDING, and
     * only if it is not yet registered. This check must run before super.setState changes _state.
     */
    @Override
    public void setState(int state) {
        if (activator != null && !ServiceLocator.getQuestService().isActivatorRegistred(activator) && _state == STATE_PLACING && state == STATE_BUILDING) {
            ServiceLocator.getQuestService().registerActivator(activator);
        }

        super.setState(state);
    }

    /**
     * Clearing the flag lets checkForBadge show a badge again later.
     */
    public void removeBadge()
    {
        super.removeBadge();

        mCraftCompletedBadge = false;
    }

    /**
     * The badge is hidden while the building moves and rebuilt at the new place by checkForBadge
     * when the move ends.
     */
    @Override
    public void onRelocateBegan() {
        removeBadge();
    }

    @Override
    public void onRelocateEnded() {
        checkForBadge();
    }

    /**
     * Bumps "count_craft_building_upgrade", which levelForSync adds to, and the level achievement
     * counter, then tells listeners the level changed.
     */
    @Override
    public void upgradeEnd()
    {
        super.upgradeEnd();

        AchievementsLogic.sharedLogic().addValue(1, "count_craft_building_upgrade");

        //achievements
        AchievementsLogic.sharedLogic().addValue(1, "count_craft_building_level_for_achievement");


        NotificationCenter.defaultCenter().postNotification("mNotifyUpdateBuildingLevel", null, null);
    }

    /**
     * Rebuilds the info panel from scratch. The level is shown one-based, and the remaining time
     * appears only during an upgrade. The enchants listed are those for upgradeLevel()+2, the next
     * level in one-based terms: at level 1 the panel shows "2" and lists level-3 enchants. If an
     * upgrade's time is already up, the listener's timeIsOut is called.
     */
    @Override
    public void buildinginfo(BuildingWindowNew.TimeListener listener, LinearLayout window)
    {
        window.removeAllViews();

        String stateText = Game.getStringById(R.string.buildingUpgradingText);
        String colorText = "#0E760E";
        View statusView = constructTextView(stateText, colorText, true);
        window.addView(statusView);

        //level
        String levelText = Game.getStringById("upgradeLevelComplexText1");
        String levelCount = String.valueOf(_upgradeLevel + 1);
        String levelImage = "building_level.png";
        View levelView = constaractView(levelText, levelCount, levelImage, 0);
        window.addView(levelView);

        //time
        Integer rest = null;

        if(_state == STATE_UPGRADING) {
            rest = (int) restTime();

            String title = Game.getStringById(R.string.buildingUpgradingComplexTextCaption);
            String timeStr = Helpers.timeStrSecond(rest);
            String time = Game.getStringById(R.string.buildingUpgradingComplexTextValue);
            time = String.format(time, timeStr);
            View timeView = constaractView(title,time,"constract_time.png", 1);
            window.addView(timeView);
        }

        ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();

        String enchantName;
        ArrayList<String> enchants = manager.getEnchantsByLevel(upgradeLevel() + 2);
        if((enchants != null) && (enchants.size() > 0))
        {
            String enchantsList = "";
            for (String e : enchants) {
                // Each entry is passed through Game.getStringById before its resource name is
                // looked up.
                e = Game.getStringById(e);
                enchantName = manager.resourceName(e);
                enchantsList = enchantsList + enchantName + " ";
            }
            enchantsList = String.format(Game.getStringById(R.string.craft_building_upgrade_short), enchantsList);
            enchantsList = "<br>" + enchantsList;

            View levelUpEnchantsView = constructTextView(enchantsList, "#733600", false, true);
            window.addView(levelUpEnchantsView);
        }
        if(rest != null && rest <= 0 && listener!=null)
            listener.timeIsOut();
    }

    public QuestActivator getActivator()
    {
        return activator;
    }

    /**
     * Callback with no arguments that tryToUpgrade hands to alert buttons and to the upgrade
     * window.
     */
    public interface CallbackDelegate {
        public void call();
    }
}
