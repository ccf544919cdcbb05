/*
 * Links the quest system to the expedition building. It sets the building's badges, shows a
 * quest's awards as a drop when the quest finishes, activates the building on request, and turns
 * condition actions into spending energy, opening a battery list, or opening a money donation
 * window. The only state is the building reference. Of the condition actions, only direct energy
 * spending reports an unblock right away; the battery and donation paths act later, through their
 * window callbacks.
 */
package com.garsanex.android.island.activators;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BatteryListWindow;
import com.garsanex.android.island.ui.DonateMoneyWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;

public class ExpeditionActivator implements QuestActivator
{
    /**
     * Building that receives badges, energy, drops and activation; only onQuestFinished checks it
     * for null before use.
     */
    private ExpeditionsBuilding mExpeditionsBuilding;

    public ExpeditionActivator(ExpeditionsBuilding expeditionBuilding)
    {
        mExpeditionsBuilding = expeditionBuilding;
    }

    @Override
    public String getName()
    {
        // Key for this activator; getCaption looks up the same text as a string id.
        return "expeditionary_center";
    }

    @Override
    public String getNpcName()
    {
        return Game.getStringById(R.string.expeditionary_center_short);
    }

    @Override
    public String getCaption()
    {
        return Game.getStringById("expeditionary_center");
    }

    @Override
    public String getNpcIcon()
    {
        return "expedition_center_avatar.png";
    }

    @Override
    public void notifyNew(boolean _new)
    {
        // True shows a pulsing badge for a new quest; false removes the badge, the same call
        // notifyProgress(false) makes.
        if(_new)
            mExpeditionsBuilding.addPulseBadge();
        else
            mExpeditionsBuilding.removeBadge();
    }

    @Override
    public void notifyProgress(boolean inprogress)
    {
        if(inprogress)
            mExpeditionsBuilding.addBadge();
        else
            mExpeditionsBuilding.removeBadge();
    }

    @Override
    public void onQuestFinished(String quest)
    {
        // Reads the "awards" entry of the quest's info map and casts it to a raw list, which goes
        // to showDrop unchanged.
        ArrayList items = (ArrayList)ServiceLocator.getQuestService().getQuestInfo(quest).get("awards");
        if(mExpeditionsBuilding != null)
            mExpeditionsBuilding.showDrop(items);
    }

    @Override
    public void doAction(Object object, String quest)
    {
        // The object must be non-null because equals is called on it; any other value is ignored.
        if (object.equals("activateExpeditionCenter"))
            mExpeditionsBuilding.activate();
    }

    private boolean actionExpeditionCenterApplyEnergy()
    {
        // The profile is checked for a delta of -1 before the building gains 1, so the building
        // only gains energy that was actually paid for.
        if (ServiceLocator.getProfileState().canApplyEnergy(-1L))
        {
            mExpeditionsBuilding.addEnergy(1);
            ServiceLocator.getProfileState().applyEnergy(-1L);
            return true;
        }
        else
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }
    }

    @Override
    public boolean doActionFromCondition(QuestCondition condition, int type)
    {
        boolean unblock = false;
        String action;
        // Type 0 picks the condition's primary action; any other value picks the secondary one.
        if (type == 0)
            action = condition.getAction();
        else
            action = condition.getSecondaryAction();

        // The donation window is offered the amount still missing: with required 500 and current
        // 200 it gets 300. Unknown actions, the roll and the donation all leave unblock false.
        if (action.equals("expeditionCenterApplyEnergy"))
            unblock = actionExpeditionCenterApplyEnergy();
        else if (action.equals("expeditionCenterApplyEnergyRoll"))
            useRoll();
        else if (action.equals("donateMoney"))
            DonateMoneyWindow.show(Game.getStringById(R.string.quest_expeditionary_center_activate_cond_1_title), new DonateMoneyWindow.DonateMoneyWindowDelegate()
            {
                @Override
                public void onDonale(long donated)
                {
                    // Runs after the player donates: it takes the amount off the money1 balance as
                    // a negative delta, adds it to the achievement counter, and posts
                    // NotifyUpdateWindows so open windows can refresh their progress.
                    ServiceLocator.getProfileState().applyMoney1(-donated);
                    AchievementsLogic.sharedLogic().addValue(donated, "expedition_center_applied_money1");

                    NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                }
            }, condition.requiredValue() - condition.currentValue(), condition.getLongDesc());

        return unblock;
    }

    @Override
    public boolean allowMultipleWindows()
    {
        return false;
    }

    @Override
    public void showQuestWindow(Quest quest)
    {
    }

    @Override
    public void showFinishWindow(Quest quest)
    {
    }

    private void useRoll()
    {
        // The chosen battery count goes straight to the building; no profile energy is spent here.
        BatteryListWindow.show(new BatteryListWindow.BatteryApplyDelegate()
        {
            @Override
            public void onApply(int energyCount)
            {
                mExpeditionsBuilding.addEnergy(energyCount);
            }
        });
    }
}
