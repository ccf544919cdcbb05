/*
 * Quest activator for one craft building. It sets the building's badges as quests become new or
 * progress, runs actions named by quest conditions, and activates the building. While
 * quest_craft_building is active on map 0 and the employ counter is below its restriction target,
 * notifyProgress keeps one badged staff member of model 4 on the map. Tapping that person raises
 * the counter and delays the next badge by BADGE_TIME. The delay time is kept in _staffAddTime and
 * in the quest's custom values, and the field is reloaded from the quest when it is zero.
 * Conditions can also be completed for money2, at PRICE_ONE_EMPLOYER per missing unit.
 */
package com.garsanex.android.island.activators;

import android.content.res.Resources;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.restrictions.RestrictionItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BatteryListWindow;
import com.garsanex.android.island.ui.HireEmployerWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class CraftActivator implements QuestActivator {

    /**
     * Earliest time in milliseconds at which a new employer badge may appear; 0 means it has not
     * been loaded from the quest yet.
     */
    private long _staffAddTime;

    /**
     * Twenty minutes in milliseconds: 1000 * 60 * 20 = 1,200,000.
     */
    private static final long BADGE_TIME = 1000 * 60 * 20;

    private static final String QUEST_EMPLOY_BUILDER_RESTRICTION_NAME = "restr_craft_building_employ_builder";
    private static final String COUNTER_NAME_CRAFT_BUILDING_EMPLOY = "count_craft_building_employ_builder";
    /**
     * True while a badged employer is on the map, which keeps notifyProgress from adding a second
     * one; cleared when that person is tapped.
     */
    private boolean mIsManWithBadgeAdded = false;
    private static final int PRICE_ONE_EMPLOYER = 1;

    private CraftBuilding mCraft;
    private LogicMap mMap;

    public CraftActivator(LogicMap map, CraftBuilding building)
    {
        mMap = map;
        mCraft = building;
    }


    public String getName() {
        return "craft_building";
    }


    public String getNpcName() {
        return Game.getStringById("craft_quest_npc_text");
    }

    public String getNpcIcon() {
        return "npc_albert.png";
    }

    public String getCaption() {
        return Game.getStringById("craft_quest_title");
    }

    /**
     * Looks up the named restriction in the static restriction table. Returns the integer value of
     * the first item whose sub_type equals counter, or 0 when the restriction or a matching item
     * is absent.
     */
    private int getCountForCounter(String restrictionName, String counter)
    {
        HashMap<String, Object> restriction = StaticInfo.restrictions();
        int count = 0;

        if (restriction.containsKey(restrictionName)) {
            HashMap<String, Object> descr = (HashMap<String, Object>) restriction.get(restrictionName);
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) descr.get("items");
            for (HashMap<String, Object> v : items) {
                if (v.containsKey("sub_type") && v.containsKey("value")) {
                    String c = (String) v.get("sub_type");
                    if (c.equals(counter)) {
                        count = AndroidHelpers.getIntValue(v.get("value"));
                        break;
                    }
                }
            }
        }

        return count;
    }

    /**
     * A new quest gets a pulsing badge on the building; otherwise the badge is removed.
     */
    public void notifyNew(boolean isNew) {
        if (isNew)
            mCraft.addPulseBadge();
        else
            mCraft.removeBadge();
    }

    public void showQuestWindow(Quest quest) {
    }

    public void notifyProgress(boolean show) {
        if(show) {
            mCraft.addBadge();

            if (ServiceLocator.getMap().getMapIndex() == 0 &&
                    (ServiceLocator.getQuestService().isQuestActive("quest_craft_building"))) {
                // At or below the target there are two cases: a counter equal to the target
                // removes the employer badges, and a lower one may place a new badge. Above the
                // target nothing happens.
                if (AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_CRAFT_BUILDING_EMPLOY) <=
                        getCountForCounter(QUEST_EMPLOY_BUILDER_RESTRICTION_NAME, COUNTER_NAME_CRAFT_BUILDING_EMPLOY)) {
                    if (AchievementsLogic.sharedLogic().valueForCounter(COUNTER_NAME_CRAFT_BUILDING_EMPLOY) ==
                            getCountForCounter(QUEST_EMPLOY_BUILDER_RESTRICTION_NAME, COUNTER_NAME_CRAFT_BUILDING_EMPLOY))
                        ServiceLocator.getMap().getPersonController().removeAllBadgeFromUsualStaff(4, "badge_craft_employer.png");
                    else {
                        final Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_craft_building");
                        Object questStaffAddTime = quest.getCustomStartValue("_staffAddTime");

                        // The field is reloaded from the quest only while it is zero, so a time
                        // set by a badge tap in this activator takes precedence.
                        if (_staffAddTime == 0) {
                            if (questStaffAddTime != null) {
                                _staffAddTime = (Long) questStaffAddTime;
                            }
                        }
                        // With no stored time the field stays 0, so the badge may appear at once.
                        if (System.currentTimeMillis() > _staffAddTime)
                        {
                            if (!mIsManWithBadgeAdded) {
                                // The flag is set only when addBadgeToStaff finds a free model-4
                                // person; otherwise the attempt repeats on the next progress call.
                                boolean isAdd = CommonActions.addBadgeToStaff(4, "badge_craft_employer.png", 1,
                                        new CommonActions.StaffBadgeCallback() {
                                            @Override
                                            public void onBadgeClicked() {
                                                AchievementsLogic.sharedLogic().addValue(1, COUNTER_NAME_CRAFT_BUILDING_EMPLOY);
                                                // The next badge is due BADGE_TIME after the tap;
                                                // e.g. a tap at time T allows another at T +
                                                // 1,200,000 ms.
                                                setInQuestStaffAddTime(System.currentTimeMillis() + BADGE_TIME, quest);
                                                mIsManWithBadgeAdded = false;
                                            }
                                        });
                                if (isAdd)
                                    mIsManWithBadgeAdded = true;
                            }
                        }
                    }
                }
            }

        }
        else {
            mCraft.removeBadge();
            mCraft.addQBadge();
            // Resetting to 0 makes the next shown progress reload the time from the quest.
            _staffAddTime = 0;
        }
    }

    private void setInQuestStaffAddTime(long time, Quest quest) {
        _staffAddTime = time;
        quest.addCustomStartValue("_staffAddTime", time);
    }

    public void onQuestFinished(String questName) {
    }

    public void showFinishWindow(Quest quest) {
    }

    /**
     * Only a sender equal to activateCraft triggers anything; data is ignored.
     */
    public void doAction(Object sender, String data) {
        if (sender.equals("activateCraft")) {
            actionActivateCraft();
        }
    }

    /**
     * flag 0 selects the primary action and any other value the secondary one. Returns true only
     * for bridgeApplyEnergy when the building accepts the energy; hiring and rolls return false
     * and act later through their windows.
     */
    public boolean doActionFromCondition(final QuestCondition condition, int flag) {

        String action;
        if (flag == 0) {
            action = condition.getAction();
        } else {
            action = condition.getSecondaryAction();
        }

        boolean b = false;

        if (action.equals("hireForemans")) {
            // Cost is one unit of money2 per missing unit; e.g. required 5 and current 2 give
            // price 3. With nothing missing, no window opens.
            int count = (int) (condition.requiredValue() - condition.currentValue());
            final int price = count * PRICE_ONE_EMPLOYER;

            if(price > 0)
                showBuyConfirm(new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        completeCondition(price, condition);
                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                    }
                }, price, condition);
        } else if(action.equals("bridgeApplyEnergy")) {
            b = mCraft.applyEnergy();
        } else if(action.equals("bridgeApplyEnergyRoll")) {
            useRoll();
        }

        return b;
    }

    /**
     * Opens the battery list; the count the player applies there is added to the building's
     * energy.
     */
    private void useRoll()
    {
        BatteryListWindow.show(new BatteryListWindow.BatteryApplyDelegate() {
            @Override
            public void onApply(int count) {
                mCraft.addEnergy(count);
            }
        });
    }

    /**
     * The confirm click checks that the player can pay price in money2 before running onOk;
     * otherwise a not-enough-money alert appears and nothing is spent.
     */
    private void showBuyConfirm(final AlertLayer.OnClickListener onOk, final int price, final QuestCondition condition) {
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        String title = res.getString(R.string.infoTitleText);
        String message = String.format(res.getString(R.string.completeTaskForMoneyWarning), price);
        AlertLayer.OnClickListener onClick = new AlertLayer.OnClickListener() {
            public void onClick() {
                if (!ServiceLocator.getProfileState().canApplyMoney2(-price)) {
                    WindowUtils.showNotEnoughMoneyAlert(1);
                } else {
                    if (onOk != null)
                        onOk.onClick();
                }
            }
        };

        HireEmployerWindow.show(title, message, condition.getIcon(), onClick, price);
    }

    /**
     * Charges the price and logs the purchase. For counter restrictions it then sets the counter
     * straight to the restriction item's value, and it finally asks open windows to refresh.
     */
    private void completeCondition(int price, QuestCondition condition) {
        ServiceLocator.getProfileState().applyMoney2(-price);

        LogManager.instance().logEvent("egi", "type", "action", "cost", price, "itemId", "questCondComplete", "cond", condition.restrictionName());

        RestrictionItem item = condition.restrictionItem();
        if (item.getType().equals("counter")) {
            String name = item.getSubType();
            AchievementsLogic.sharedLogic().setValue(item.getValue(), name);
        }
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
    }



    private void actionActivateCraft() {
        mCraft.activate();
        AchievementsLogic.sharedLogic().setValue(1, "count_craft_activated");
    }



    public boolean allowMultipleWindows() {
        return false;
    }

}
