/*
 * Links the quest system to the idol building. It sets badges, activates the idol, and maps
 * condition actions either to spending one unit of profile energy to dig the idol out or to
 * opening a battery list whose chosen energy goes to the idol. Finishing a quest does nothing
 * here.
 */
package com.garsanex.android.island.activators;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.buildings.IdolBuilding;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BatteryListWindow;
import com.garsanex.android.island.ui.WindowUtils;

public class IdolActivator implements QuestActivator
{
    /**
     * Idol building used by every badge, action and energy call, with no null check.
     */
    private IdolBuilding mIdol;

    public IdolActivator(IdolBuilding idol)
    {
        mIdol = idol;
    }

    @Override
    public String getName()
    {
        return "idol";
    }

    @Override
    public String getNpcName()
    {
        return Game.getStringById("idolName");
    }

    @Override
    public String getCaption()
    {
        return Game.getStringById("idolName");
    }

    @Override
    public String getNpcIcon()
    {
        return "idolAvatar.png";
    }

    @Override
    public void notifyNew(boolean _new)
    {
        if(_new)
            mIdol.addPulseBadge();
        else
            mIdol.removeBadge();
    }

    @Override
    public void notifyProgress(boolean inprogress)
    {
        if(inprogress)
            mIdol.addBadge();
        else
            mIdol.removeBadge();
    }

    @Override
    public void onQuestFinished(String s)
    {
    }

    @Override
    public void doAction(Object object, String quest)
    {
        // Only "activateIdol" triggers activation; a null object would throw, since equals is
        // called on it.
        if (object.equals("activateIdol"))
            mIdol.activate();
    }

    private boolean actionIdolApplyEnergy()
    {
        // Checks the profile can take a delta of -1, then digs out before applying that delta;
        // without enough energy it shows an alert and returns false.
        if (ServiceLocator.getProfileState().canApplyEnergy(-1L))
        {
            mIdol.digOut();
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
        // Type 0 picks the primary action; any other value picks the secondary one.
        if (type == 0)
            action = condition.getAction();
        else
            action = condition.getSecondaryAction();

        // The roll action is matched by the string "bridgeApplyEnergyRoll"; it opens a window and
        // leaves unblock false.
        if (action.equals("idolApplyEnergy"))
            unblock = actionIdolApplyEnergy();
        else if (action.equals("bridgeApplyEnergyRoll"))
            useRoll();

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
        BatteryListWindow.show(new BatteryListWindow.BatteryApplyDelegate()
        {
            @Override
            public void onApply(int energyCount)
            {
                // Adds the chosen battery energy to the idol without touching the profile's
                // energy.
                mIdol.addEnergy(energyCount);
            }
        });
    }
}
