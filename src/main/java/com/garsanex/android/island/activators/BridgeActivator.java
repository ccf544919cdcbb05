/*
 * Runs the bridge quests as their activator: it answers the quest framework's queries, maps
 * condition action strings to purchases, energy use and windows, and maps doAction strings to
 * bridge changes or to people spawned on the map. notifyProgress is the periodic driver: it offers
 * helmet badges on staff for the repair and upgrade2_2 quests, clears beach invaders for
 * upgrade1_3, and brings the stonemason or smith for upgrade4_3. The field _staffAddTime is the
 * shared schedule for the timed appearances; it is loaded from and written back to the active
 * quest's custom start value "_staffAddTime" so it survives a reload. Invader deals are tracked in
 * AchievementsLogic counters plus the in-memory current field of each _resources entry.
 */
package com.garsanex.android.island.activators;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.map.BridgeArchitect;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.persons.BeachInvader;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.restrictions.RestrictionItem;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BatteryListWindow;
import com.garsanex.android.island.ui.DonateMoneyWindow;
import com.garsanex.android.island.ui.HireEmployerWindow;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.TouristWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.util.Pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

/**
 * Holds the bridge building and the map it was built with; every bridge-specific call goes through
 * mBridge, while invaders are placed through mLogicMap.
 */
public class BridgeActivator implements QuestActivator {
    private static final int ARCHITECT_BRIDGE_UPGRADE_3_3 = 1;
    /**
     * Number of invader deals needed for quest_bridge_upgrade1_3; it equals the summed maxCounter
     * values 20 + 15 + 10 of the three resource kinds, so the limits and the target agree.
     */
    private static final int BEACH_INVADER_UPGRADE_1_3 = 45;
    /**
     * Helmet badge clicks counted for quest_bridge_repair1; when the counter equals this value,
     * the badges are stripped from staff instead of offered again.
     */
    private static final int EMPLOY_BRIDGE_UPGRADE_1_1 = 40;
    /**
     * Same limit as above for quest_bridge_upgrade2_2, which is handled only on map index 0.
     */
    private static final int EMPLOY_BRIDGE_UPGRADE_2_2 = 5;
    private static final int EMPLOY_BRIDGE_UPGRADE_4_1 = 10;
    /**
     * Counter raised by one on each click of a helmet badge during quest_bridge_repair1.
     */
    private static final String COUNTER_NAME_BRIDGE_UPDGRADE_1_1_EMPLOY = "count_bridge_upgrade1_1_employ_builder";
    private static final String COUNTER_NAME_BRIDGE_UPDGRADE_2_2_EMPLOY = "count_bridge_upgrade2_2_employ_builder";

    /**
     * Upper bound on invaders spawned by one unloadInvaders action, whatever the remaining deal
     * capacity.
     */
    private static final int INVADERS_COUNT = 5;
    private static final long DAY_PERIOD = 86400000;    // Сутки
    /**
     * Delay added after a helmet badge click in quest_bridge_repair1 before the next badge may
     * appear.
     */
    private static final long BADGE_TIME = 1200000;     // 20 минут


    private BridgeBuilding mBridge = null;
    /**
     * True while a staff member carries a helmet badge placed here; it blocks a second badge until
     * the click callback clears it.
     */
    private boolean mIsManWithBadgeAdded = false;

    /**
     * The three invader resource kinds; configureInvader reorders this list in place on every
     * call, so no code may rely on its order.
     */
    private ArrayList<InvaderInfo>   _resources;
    /**
     * Marks a stonemason or smith visit as started for the current appearance window, so
     * checkMasonAndSmith adds at most one per window.
     */
    private boolean manIsAdded = false;

    /**
     * Epoch milliseconds of the next timed staff appearance, shared by quests 1, 2 and 4; 0 means
     * not yet loaded from the quest, and it is reset to 0 when progress stops.
     */
    private long _staffAddTime;
    private LogicMap mLogicMap = null;

    public BridgeActivator(LogicMap logicMap, BridgeBuilding bridge) {
        mBridge = bridge;
        mLogicMap = logicMap;

        _staffAddTime = 0;

        _resources = fillResourcesRestrictions();
    }

    /**
     * Builds the resource table: each deal takes oneTimeCount units and 5 action energy, and a
     * kind is offered until its deal counter plus the invaders already assigned to it reaches
     * maxCounter.
     */
    private ArrayList<InvaderInfo> fillResourcesRestrictions() {
        ArrayList<InvaderInfo> resources = new ArrayList<InvaderInfo>();

        InvaderInfo invaderInfo = new InvaderInfo();
        invaderInfo.name = "shell";
        invaderInfo.oneTimeCount = 20;
        invaderInfo.counterName = "counter_bridge_upgrade1_3_invader_" + "shell";
        invaderInfo.maxCounter = 20;
        invaderInfo.energy = 5;
        resources.add(invaderInfo);

        InvaderInfo invaderInfo1 = new InvaderInfo();
        invaderInfo1.name = "pearl";
        invaderInfo1.oneTimeCount = 10;
        invaderInfo1.counterName = "counter_bridge_upgrade1_3_invader_" + "pearl";
        invaderInfo1.maxCounter = 15;
        invaderInfo1.energy = 5;
        resources.add(invaderInfo1);

        InvaderInfo invaderInfo2 = new InvaderInfo();
        invaderInfo2.name = "golden_ring";
        invaderInfo2.oneTimeCount = 5;
        invaderInfo2.counterName = "counter_bridge_upgrade1_3_invader_" + "golden_ring";
        invaderInfo2.maxCounter = 10;
        invaderInfo2.energy = 5;
        resources.add(invaderInfo2);

        return resources;
    }

    @Override
    public String getName() {
        return "bridge";
    }

    @Override
    public String getCaption() {
        return "";
    }

    @Override
    public String getNpcName() {
        // The localized NPC name needs the running activity, so this works only while the cocos2d
        // director has one attached.
        Activity activity = CCDirector.sharedDirector().getActivity();
        return activity.getString(R.string.islanderName);
    }

    @Override
    public String getNpcIcon() {
        return "islanderAvatar.png";
    }

    @Override
    public boolean allowMultipleWindows() {
        return false;
    }

    @Override
    public void showQuestWindow(Quest quest) {

    }

    @Override
    public void showFinishWindow(Quest quest) {

    }

    @Override
    public void onQuestFinished(String questName) {

    }

    @Override
    public boolean doActionFromCondition(QuestCondition fCond, int actionIndex) {
        boolean complete = true;
        String action = actionIndex == 0 ? fCond.getAction() : fCond.getSecondaryAction();

        // The trailing colon is part of the action key and must match the quest data exactly.
        if (action.equals("buyRequiredItems:")) {
            CommonActions.buyRequiredItems(fCond);
        } else if (action.equals("buyRequiredItemsUpLimitSlider")) {
            CommonActions.buyRequiredItemsUpLimitSlider(fCond);
        } else if (action.equals("bridgeApplyEnergy")) {
            complete = mBridge.applyEnergy();
        } else if (action.equals("buyMoney")) {
            PurchaseWindow.showWithDollars();
        } else if (action.equals("bridgeApplyEnergyRoll")) {
            useRoll();
            complete = false;
        } else if (action.equals("driveAway")) {
            // Ten premium money per missing unit; for example required 12 and current 7 give (12 -
            // 7) * 10 = 50.
            final int price = (int) (fCond.requiredValue() - fCond.currentValue()) * 10;
            // Money is checked in the confirm window and deducted only by completeCondition, after
            // the player accepts.
            showBuyConfirm(new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    completeCondition(price, fCond);
                }
            }, price, fCond);
            complete = false;
        } else if (action.equals("donateMoney")) {
            DonateMoneyWindow.show(new DonateMoneyWindow.DonateMoneyWindowDelegate() {
                @Override
                public void onDonale(long money) {
                    // The donated amount is passed negated, and the same amount is added to the
                    // counter "counter_<quest>_money1" that the condition tracks, then windows are
                    // told to refresh.
                    ServiceLocator.getProfileState().applyMoney1(-money);
                    AchievementsLogic.sharedLogic().addValue(money, "counter_" + fCond.getQuestName() + "_money1");
                    NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                }
            }, fCond.requiredValue() - fCond.currentValue(), fCond.getLongDesc());
            complete = false;
        } else if ("hireBuilders".equals(action) || "hireForemans".equals(action)) {
            // Builders cost 3 and foremen 30 per missing unit; 4 missing foremen give 30 * 4 =
            // 120, and a condition already met gives 0, so no window opens.
            final int price = ("hireBuilders".equals(action) ? 3 : 30) *
                    (int) (fCond.requiredValue() - fCond.currentValue());
            if (price > 0) {
                showBuyConfirm(new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        completeCondition(price, fCond);
                    }
                }, price, fCond);
            }
            complete = false;
        } else if (action.equals("useBuildingEnergy")) {
            // Sends the player to tab index 2 of the shop panel to spend building energy there.
            MainScene.instance().getShopPanel().showAtTab(2);
            complete = false;
        } else {
            complete = false;
        }

        return complete;
    }

    /**
     * Shows a buy/cancel alert; pressing buy checks whether premium money can cover price and
     * either shows the not-enough-money alert with argument 1 or runs onOk, which does the actual
     * deduction.
     */
    private void showBuyConfirm(final AlertLayer.OnClickListener onOk, final int price) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        Resources res = activity.getResources();

        String title = res.getString(R.string.infoTitleText);
        String cancel = res.getString(R.string.buttonCancelText);
        String buy  = res.getString(R.string.buttonBuyText);

        String message = String.format(res.getString(R.string.completeTaskForMoneyWarning), price);

        AlertLayer.showAlert(title, message, buy, new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                if (ServiceLocator.getProfileState().canApplyMoney2(-price) == false)
                    WindowUtils.showNotEnoughMoneyAlert(1);
                else {
                    if (onOk != null)
                        onOk.onClick();
                }
            }
        }, cancel, null);
    }

    /**
     * Same money check as the alert variant, but the confirmation is shown in HireEmployerWindow
     * with the condition's icon and the price.
     */
    private void showBuyConfirm(final AlertLayer.OnClickListener onOk, final int price, QuestCondition fCond) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        Resources res = activity.getResources();

        String title = res.getString(R.string.infoTitleText);
        String message = String.format(res.getString(R.string.completeTaskForMoneyWarning), price);

        AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                if (ServiceLocator.getProfileState().canApplyMoney2(-price) == false)
                    WindowUtils.showNotEnoughMoneyAlert(1);
                else {
                    if (onOk != null)
                        onOk.onClick();
                }
            }
        };

        HireEmployerWindow.show(title, message, fCond.getIcon(), listener, price);
    }

    private void useRoll() {
        // The energy chosen in the battery list is added to the bridge only when the player
        // applies it, which is why the calling action reports false.
        BatteryListWindow.show(new BatteryListWindow.BatteryApplyDelegate() {
            @Override
            public void onApply(int count) {
                mBridge.addEnergy(count);
            }
        });
    }

    /**
     * Deducts premium money, logs the purchase, and for counter restrictions sets the counter
     * named by the subtype to the restriction's value so the condition reads as met; a refresh
     * notification then redraws open windows.
     */
    private void completeCondition(int price, QuestCondition condition) {
        ServiceLocator.getProfileState().applyMoney2(-price);
        LogManager.instance().logEvent("egi", "type", "action", "cost", price, "itemId", "questCondComplete",
                "cond", condition.restrictionName());
        RestrictionItem item = condition.restrictionItem();
        if (item.getType().equals("counter")) {
            String subType = item.getSubType();
            AchievementsLogic.sharedLogic().setValue(item.getValue(), subType);
        }
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
    }

    @Override
    public void notifyNew(boolean isNew) {
        // A new quest gets a pulsing badge on the bridge; otherwise the badge is removed.
        if (isNew) {
            mBridge.addPulseBadge();
        } else {
            mBridge.removeBadge();
        }
    }

    @Override
    public void notifyProgress(boolean isProgress) {
        if (isProgress) {
            this.mBridge.addBadge();

            // Quest 1
            if (ServiceLocator.getQuestService().isQuestActive("quest_bridge_repair1") &&
                    AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_BRIDGE_UPDGRADE_1_1_EMPLOY) <= EMPLOY_BRIDGE_UPGRADE_1_1) {

                // Reaching exactly the limit removes every helmet badge from staff kind 4; the
                // outer <= check then stops this branch once the counter is above the limit.
                if (AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_BRIDGE_UPDGRADE_1_1_EMPLOY) == EMPLOY_BRIDGE_UPGRADE_1_1) {
                    ServiceLocator.getMap().getPersonController().removeAllBadgeFromUsualStaff(4, "badge_helmet.png");
                } else {
                    final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_bridge_repair1");
                    // The persisted time is read only when the in-memory value is 0, so a fresh
                    // activator or one reset by progress ending picks up the stored schedule.
                    Object o = quest.getCustomStartValue("_staffAddTime");
                    if (_staffAddTime == 0 && o != null) {
                        _staffAddTime = (Long) o;
                    }
                    long currentTime = System.currentTimeMillis();
                    // A badge is placed only after the scheduled time has passed and while none is
                    // out; if addBadgeToStaff returns false the flag stays false and the next call
                    // tries again.
                    if (currentTime > _staffAddTime && mIsManWithBadgeAdded == false) {
                        if (CommonActions.addBadgeToStaff(4, "badge_helmet.png",
                                1, new CommonActions.StaffBadgeCallback() {
                                    @Override
                                    public void onBadgeClicked() {
                                        AchievementsLogic.sharedLogic().addValue(1, COUNTER_NAME_BRIDGE_UPDGRADE_1_1_EMPLOY);
                                        // Each click postpones the next badge by BADGE_TIME and
                                        // stores the new time in the quest, so the delay survives
                                        // a restart.
                                        setInQuestStaffAddTime(System.currentTimeMillis() + BADGE_TIME, quest);
                                        mIsManWithBadgeAdded = false;
                                    }
                                })) {
                            mIsManWithBadgeAdded = true;
                        }
                    }
                }

                //Quest 2
            } else if (ServiceLocator.getMap().getMapIndex() == 0 &&
                    ServiceLocator.getQuestService().isQuestActive("quest_bridge_upgrade2_2") &&
                    AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_BRIDGE_UPDGRADE_2_2_EMPLOY) <= EMPLOY_BRIDGE_UPGRADE_2_2) {
                if (AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_BRIDGE_UPDGRADE_2_2_EMPLOY) == EMPLOY_BRIDGE_UPGRADE_2_2) {
                    ServiceLocator.getMap().getPersonController().removeAllBadgeFromUsualStaff(4, "badge_helmet_with_star.png");
                } else {
                    final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_bridge_upgrade2_2");
                    Object o = quest.getCustomStartValue("_staffAddTime");
                    if (_staffAddTime == 0 && o != null) {
                        _staffAddTime = (Long) o;
                    }
                    long currentTime = System.currentTimeMillis();
                    if (currentTime > _staffAddTime && mIsManWithBadgeAdded == false) {
                        if (CommonActions.addBadgeToStaff(4, "badge_helmet_with_star.png",
                                1, new CommonActions.StaffBadgeCallback() {
                                    @Override
                                    public void onBadgeClicked() {
                                        AchievementsLogic.sharedLogic().addValue(1, COUNTER_NAME_BRIDGE_UPDGRADE_2_2_EMPLOY);
                                        // The next badge comes between half a day and one and a
                                        // half days later: 43,200,000 ms plus a random value below
                                        // 86,400,000 ms, roughly 12 to 36 hours.
                                        long randomTime = (long) (Math.random() * DAY_PERIOD);
                                        setInQuestStaffAddTime(System.currentTimeMillis() + DAY_PERIOD / 2 + randomTime, quest);
                                        mIsManWithBadgeAdded = false;
                                    }
                                })) {
                            mIsManWithBadgeAdded = true;
                        }
                    }
                }

                //Quest 3
            } else if (ServiceLocator.getQuestService().isQuestActive("quest_bridge_upgrade1_3") &&
                    AchievementsLogic.sharedLogic().valueForCounter("count_bridge_upgrade1_3_beach_invader") >= BEACH_INVADER_UPGRADE_1_3) {
                // Once 45 deals are recorded, every person tagged bridge_invader is removed from
                // the map.
                ServiceLocator.getMap().getPersonController().removeClickablePersons("bridge_invader");

                //Quest 4
            } else if (ServiceLocator.getQuestService().isQuestActive("quest_bridge_upgrade4_3") &&
                    AchievementsLogic.sharedLogic().valueForCounter("stonemason") + AchievementsLogic.sharedLogic().valueForCounter("smith") < 2) {
                checkMasonAndSmith();
            }

        } else {
            this.mBridge.removeBadge();
            // Clearing the cached time makes the next progress call reload the schedule from the
            // active quest.
            _staffAddTime = 0;
        }
    }

    /**
     * Keeps the in-memory schedule and the quest's stored value equal; every reschedule goes
     * through here.
     */
    private void setInQuestStaffAddTime(long addTime, Quest quest) {
        _staffAddTime = addTime;
        quest.addCustomStartValue("_staffAddTime", addTime);
    }

    /**
     * Per-kind invader settings; current counts invaders now on the map assigned to this kind but
     * not yet dealt with.
     */
    private static class InvaderInfo {
        int energy;
        int oneTimeCount;
        int maxCounter;
        int current = 0;
        String name;
        String counterName;
    }

    @Override
    public void doAction(Object action, String argument) {
        if (action.equals("activateBridge")) {
            // Invaders are removed before the bridge activates so none stay behind on the map.
            actionRemoveInvaders();
            this.mBridge.activate();
        } else if (action.equals("upgradeBridge")) {
            // level stays -1 when the argument lacks "upgrade", is null, or the digit does not
            // parse; for "quest_bridge_upgrade3_3" the substring from length-3 to length-2 is "3".
            int         level = -1;
            try {
                if (argument.contains("upgrade")) {
                    // The stage digit is the third character from the end of the argument
                    String  level_s = argument.substring(argument.length() - 3, argument.length() - 2);
                    level = Integer.parseInt(level_s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bridge upgrades only when the quest stage is at least its current level;
            // otherwise only an error is logged and nothing changes.
            if (level >= mBridge.upgradeLevel()) {
                this.mBridge.updgrade();
            } else {
                Log.e("BridgeActivator", "QuestStage > bridge level");
            }
        } else if (action.equals("unloadInvaders")) {
            // Invaders are unloaded only on map index 0, and their deals feed the beach invader
            // counter that quest 3 checks.
            if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
                actionUnloadInvaders("count_bridge_upgrade1_3_beach_invader");
            }
        } else if (action.equals("recalcEnergy")) {
            this.mBridge.recalcEnergy();
        } else if (action.equals("architectCheck")) {
            checkForArchitect();
        } else if (action.equals("recalcBuildingsEnergy")) {
            this.mBridge.recalcEnergy();
            // Recalculates the bridge first, then the energy of all buildings through the game
            // service.
            ServiceLocator.getGameService().recalcEnergy();
        }

    }

    /**
     * Does nothing outside map index 1 or once the architect quest is finished; otherwise it
     * activates the quest if needed and adds a new BridgeArchitect to the bridge's map on each
     * call.
     */
    private void checkForArchitect() {
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 1) {
            return;
        }

        if (!ServiceLocator.getQuestService().isQuestFinished("quest_bridge_upgrade3_3_architect")) {
            if (!ServiceLocator.getQuestService().isQuestActive("quest_bridge_upgrade3_3_architect")) {
                ServiceLocator.getQuestService().activateQuest("quest_bridge_upgrade3_3_architect");
                // Starting the quest resets the hired counter so earlier hires do not count toward
                // it.
                AchievementsLogic.sharedLogic().setValue(0, "count_bridge_upgrade3_3_architect_hired");
                ArrayList<String> noPerson = new ArrayList<String>();
                Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_bridge_upgrade3_3_architect");
                // Remember building counts at the moment the architect quest starts
                for (QuestCondition condition : quest.getConditions()) {
                    if (condition.restrictionType().equals("building")) {
                        String sName = condition.restrictionSubType();
                        // For example, if count_total_<name> is 3 now, 3 is stored as
                        // count_bridge_upgrade3_3_<name>_before_architect.
                        int oldCount = (int) AchievementsLogic.sharedLogic().valueForCounter("count_total_" + sName);
                        AchievementsLogic.sharedLogic().setValue(oldCount, "count_bridge_upgrade3_3_" + sName + "_before_architect");
                    }
                }
            }
            LogicMap logicMap = mBridge.getMap();
            final BridgeArchitect architect = new BridgeArchitect(logicMap, this);
            logicMap.addObject(architect);
        }
    }

    private void actionUnloadInvaders(final String counterName) {
        // The early return fires only when the counter is strictly above 45.
        if (AchievementsLogic.sharedLogic().valueForCounter("count_bridge_upgrade1_3_beach_invader") > BEACH_INVADER_UPGRADE_1_3) {
            return;
        }

        int count = 0;
        int maxCount = 0;
        for (int i = 0; i < _resources.size(); ++i) {
            InvaderInfo info = _resources.get(i);
            // Remaining deals for a kind are maxCounter minus the deals recorded, with negatives
            // ignored; for example shell 18 done, pearl 15 done and golden_ring 7 done give 2 + 0
            // + 3 = 5, and the cap keeps any larger sum at 5.
            long defCount = info.maxCounter - AchievementsLogic.sharedLogic().valueForCounter(info.counterName);
            if (0 < defCount)
                maxCount += defCount;
        }
        if (maxCount > INVADERS_COUNT)
            maxCount = INVADERS_COUNT;

        while (count < maxCount) {
            // Each invader is bound to the trader building found under the key "trader" in
            // mLogicMap.
            BeachInvader invader = new BeachInvader(mLogicMap, (TraderBuilding)mLogicMap.getBuildings().get("trader"));
            invader.setTag("bridge_invader");

            ServiceLocator.getMap().getPersonController().addPerson(invader);

            configureInvader(invader, counterName);
            // Only the first invader of the batch shows its badge at once; the others get a badge
            // name but no visible badge.
            if (count == 0) {
                invader.setBadge(invader.getBadgeName());
            }

            count++;
        }
    }

    private void configureInvader(final BeachInvader invader, final String counterName) {

        // Shuffling makes the kind of each invader random among the kinds that still have room.
        Collections.shuffle(_resources);

        InvaderInfo info = null;
        for (int i = 0; i < _resources.size(); ++i) {
            info = _resources.get(i);
            long currentCount = AchievementsLogic.sharedLogic().valueForCounter(info.counterName) + info.current;
            // A kind has room while recorded deals plus invaders already assigned stay below
            // maxCounter; if the loop ends with no such kind, info is left null.
            if (!(currentCount < info.maxCounter)) {
                info = null;
            } else
                break;
        }

        if (null != info) {
            // Incrementing current reserves a slot so invaders configured in the same batch do not
            // overshoot maxCounter.
            info.current += 1;
            invader.setBadgeName("badge_" + info.name + ".png");
            final InvaderInfo res = info;
            invader.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    String title = Game.getStringById("invadercoaxtitle");
                    TouristWindow.showTouristHelper(title, "mapstaff/badgeSad_large.png", Game.getStringById("quest_bridge_upgrade1_3_invader_replic"), 0, 0, 0, res.name, res.oneTimeCount, res.energy, new TouristWindow.TouristWindowDelegate() {
                        @Override
                        public boolean onOk() {
                            ProfileStateSevice pss = ServiceLocator.getProfileState();
                            if (!pss.getResourceManager().canApplyResource(res.name, res.oneTimeCount)) {

                                // required is the resource shortfall, capped by how much the
                                // player's money can buy at this price. The slider offers that
                                // amount, and the deal does not proceed this time.
                                int required = (int) (res.oneTimeCount - pss.getResourceManager().resourceCount(res.name));
                                int price = StaticInfo.getResourceMoney2Cost(res.name);
                                int max = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
                                // For example, a 20-shell deal with 8 shells owned needs 12, but
                                // if money buys only 9 the slider starts at 9.
                                if (required >= max) {
                                    required = max;
                                }
                                SliderWindow.show(res.name, price, required, required);
                                return false;
                            }
                            // Energy is taken only after the resource check has passed, so a
                            // missing resource costs no energy.
                            boolean hasActionEnergy = pss.tryToApplyEnergy(-res.energy);
                            if (!hasActionEnergy) {
                                WindowUtils.showNotEnoughActionEnergyAlert();
                            } else {
                                boolean isUsed = hasActionEnergy;

                                if (isUsed) {
                                    invader.setPathCount(0);

                                    // Two counters move: the quest-wide one passed in, which quest
                                    // 3 checks against 45, and the per-kind one, which limits
                                    // further deals of that kind.
                                    AchievementsLogic.sharedLogic().addValue(1, counterName);
                                    AchievementsLogic.sharedLogic().addValue(1, res.counterName);
                                    ServiceLocator.getProfileState().getResourceManager().applyResource(res.name, res.oneTimeCount);
                                    invader.setDelegate(null);
                                    invader.setBadge(null);

                                    // The reservation is released because the deal now sits in the
                                    // per-kind counter; doing this before reconfiguring keeps the
                                    // slot from being counted twice.
                                    --res.current;

                                    // The same invader is reused for another deal of a random
                                    // kind, or removed by the else branch when every kind is full.
                                    configureInvader(invader, counterName);

                                    SoundSystem.playSoundFileWithName("invader_deal");
                                }

                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean onCancel() {
                            return true;
                        }
                    });
                }

                @Override
                public void onShouldBeRemoved() {

                }
            });
        } else {
            // With no kind left, the invader leaves both the clickable list and the map.
            ServiceLocator.getMap().getPersonController().removeClickablePerson(invader);
            invader.removeSelf();
        }

    }

    /**
     * Removes every person tagged bridge_invader, which covers all invaders this class spawned.
     */
    private void actionRemoveInvaders() {
        ServiceLocator.getMap().getPersonController().removeClickablePersons("bridge_invader");
    }

    /**
     * Creates a stonemason at the bridge cell, walking three cells at x + 9 from y - 4 to y - 6; a
     * paid hire sets the stonemason counter to 1 and removes all stoneAndSmith people.
     */
    private MapTouchStaff stonemason() {
        LogicMap logicMap = mBridge.getMap();
        Building bridge = logicMap.getBuildings().get("bridge");
        CellCoord coord = bridge.coord();

        MapTouchStaff staff = new MapTouchStaff(logicMap, CGPoint.make(coord.x, coord.y), false);
        staff.setModel(1);
        staff.setBadge("badge_stone_hammer.png");
        staff.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                String title = Game.getStringById("stonemason_title");
                String message = Game.getStringById("stonemason_message");
                // The cost is shown negated in the helper window and later charged in normal money
                // with the same sign.
                int cost = 20000000;
                String icon = "icons/quests/icon_stonemason_pick.png";
                TouristWindow.showTouristHelper(title, icon, message, -cost, 0, 0, null, new TouristWindow.TouristWindowDelegate() {
                    @Override
                    public boolean onOk() {

                        ProfileStateSevice actions = ServiceLocator.getProfileState();

                        // A failed money check only shows the alert with argument 0; nothing is
                        // charged and the man stays on the map.
                        if (!actions.canApplyMoney1(-cost)) {
                            WindowUtils.showNotEnoughMoneyAlert(0);
                        } else {
                            actions.applyMoney1(-cost);
                            SoundSystem.playSound(R.raw.click_to_collect_profit);
                            ServiceLocator.getMap().getPersonController().removeClickablePersons("stoneAndSmith");
                            AchievementsLogic.sharedLogic().setValue(1, "stonemason");

                            return true;
                        }
                        return true;
                    }

                    @Override
                    public boolean onCancel() {
                        return true;
                    }
                });
            }

            @Override
            public void onShouldBeRemoved() {
                // Removal by tag also removes the other craftsman if both happen to be present.
                ServiceLocator.getMap().getPersonController().removeClickablePersons("stoneAndSmith");
            }
        });

        staff.setTag("stoneAndSmith");

        // The path object comes from a shared pool and is handed to the staff member.
        RoadPath path = Pools.getPath();

        path.addCoord(coord.x + 9, coord.y-4);
        path.addCoord(coord.x + 9, coord.y - 5);
        path.addCoord(coord.x + 9, coord.y - 6);
        staff.setPath(path);

        return staff;
    }

    /**
     * Mirrors stonemason with the smith's badge, texts and icon, and sets the smith counter
     * instead.
     */
    private MapTouchStaff smith() {
        LogicMap logicMap = mBridge.getMap();
        Building bridge = logicMap.getBuildings().get("bridge");
        CellCoord coord = bridge.coord();

        MapTouchStaff staff = new MapTouchStaff(logicMap, CGPoint.make(coord.x, coord.y), false);
        staff.setModel(1);
        staff.setBadge("badge_envil.png");
        staff.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                String title = Game.getStringById("smith_title");
                String message = Game.getStringById("smith_message");
                int cost = 20000000;
                String icon = "icons/quests/icon_smith_anvil.png";
                TouristWindow.showTouristHelper(title, icon, message, -cost, 0, 0, null, new TouristWindow.TouristWindowDelegate() {
                    @Override
                    public boolean onOk() {

                        ProfileStateSevice actions = ServiceLocator.getProfileState();

                        if (!actions.canApplyMoney1(-cost)) {
                            WindowUtils.showNotEnoughMoneyAlert(0);
                        } else {
                            actions.applyMoney1(-cost);
                            SoundSystem.playSound(R.raw.click_to_collect_profit);
                            ServiceLocator.getMap().getPersonController().removeClickablePersons("stoneAndSmith");
                            AchievementsLogic.sharedLogic().setValue(1, "smith");

                            return true;
                        }
                        return true;

                    }

                    @Override
                    public boolean onCancel() {
                        return true;
                    }
                });
            }

            @Override
            public void onShouldBeRemoved() {
                ServiceLocator.getMap().getPersonController().removeClickablePersons("stoneAndSmith");
            }
        });

        staff.setTag("stoneAndSmith");

        RoadPath path = Pools.getPath();

        path.addCoord(coord.x + 9, coord.y-4);
        path.addCoord(coord.x + 9, coord.y-5);
        path.addCoord(coord.x + 9, coord.y - 6);
        staff.setPath(path);

        return staff;
    }

    /**
     * Returns true during the 45 minutes (2,700,000 ms) after _staffAddTime; once that window has
     * passed it also picks and stores a new time.
     */
    private boolean isManTime() {
        long time = System.currentTimeMillis();
        // The man stays for 45 minutes after his appearance time
        if (_staffAddTime < time && time < _staffAddTime + 2700000L) {
            return true;
        }
        if (_staffAddTime + 2700000L < time) {
            // Schedule the next appearance at a random moment of a day not earlier than the last one
            long d = (int) (time / DAY_PERIOD);
            // If today's day start is before the last appearance, the next day is used; since the
            // random offset can land before the current moment, the new window may already be open
            // or partly over.
            if (d * DAY_PERIOD < _staffAddTime) d++;

            // The active upgrade4_3 quest receives the new time so the schedule persists.
            Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_bridge_upgrade4_3");
            time = d * DAY_PERIOD + (long) (Math.random()*DAY_PERIOD);
            setInQuestStaffAddTime(time, quest);
        }
        return false;
    }

    /**
     * Loads the stored schedule on first use, skips everything while no tourists are on the map,
     * and adds or removes a craftsman as the appearance window opens and closes.
     */
    private void checkMasonAndSmith() {
        if (_staffAddTime == 0) {
            final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_bridge_upgrade4_3");
            Object customStartValue = quest.getCustomStartValue("_staffAddTime");
            if (customStartValue != null) {
                _staffAddTime = (Long) customStartValue;
            }
        }

        int touristCount = mBridge.getMap().getPersonController().getTouristCount();
        // Returning here also skips isManTime, so no reschedule or removal happens while the map
        // has no tourists.
        if (touristCount == 0) {
            return;
        }

        LogicMap logicMap = mBridge.getMap();

        // manIsAdded is set before the day-of-week check. If that craftsman is already hired, the
        // early return leaves no man added but the flag set until the visit window ends.
        if (!manIsAdded && isManTime()) {

            manIsAdded = true;
            MapTouchStaff man;
            // Java's DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday, Wednesday and
            // Friday bring the stonemason and the other days the smith.
            if (new GregorianCalendar().get(GregorianCalendar.DAY_OF_WEEK) % 2 == 0) {
                if (AchievementsLogic.sharedLogic().valueForCounter("stonemason") >= 1) {
                    return;
                }
                man = stonemason();
            } else {
                if (AchievementsLogic.sharedLogic().valueForCounter("smith") >= 1) {
                    return;
                }
                man = smith();
            }

            ServiceLocator.getMap().getPersonController().addClickablePerson(man);
        } else if (manIsAdded && !isManTime()) {
            ServiceLocator.getMap().getPersonController().removeClickablePersons("stoneAndSmith");
            manIsAdded = false;
        }
    }
}
