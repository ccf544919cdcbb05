/*
 * Links the quest system to the world wonder building. It sets badges, advances the wonder to its
 * next stage on request, and maps condition actions to buying required items, applying energy
 * through the building itself, or opening a battery list whose chosen energy goes to the wonder.
 */
package com.garsanex.android.island.activators;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.buildings.WorldWonderBuilding;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.ui.BatteryListWindow;

public class WorldWonderActivator implements QuestActivator
{
    private WorldWonderBuilding mWonder;

    public WorldWonderActivator(WorldWonderBuilding wonder)
    {
        mWonder = wonder;
    }

    @Override
    public String getName()
    {
        return "world_wonder";
    }

    @Override
    public String getNpcName()
    {
        return Game.getStringById("worldWonderName");
    }

    @Override
    public String getCaption()
    {
        return Game.getStringById("worldWonderName");
    }

    @Override
    public String getNpcIcon()
    {
        return "wonderAvatar.png";
    }

    @Override
    public void notifyNew(boolean _new)
    {
        if(_new)
            mWonder.addPulseBadge();
        else
            mWonder.removeBadge();
    }

    @Override
    public void notifyProgress(boolean inprogress)
    {
        if(inprogress)
            mWonder.addBadge();
        else
            mWonder.removeBadge();
    }

    @Override
    public void onQuestFinished(String s)
    {
    }

    @Override
    public void doAction(Object object, String quest)
    {
        if(object.equals("gotoNextStage"))
            mWonder.gotoNextStage();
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

        // Buying always unblocks, applyEnergy unblocks as the building's result says, and the roll
        // leaves unblock false. The roll also works out the remaining amount and casts it to int:
        // with required 10 and current 4 it gets 6.
        if(action.equals("buyRequiredItems:"))
        {
            CommonActions.buyRequiredItems(condition);
            unblock = true;
        }
        else if(action.equals("applyEnergy"))
        {
            unblock = mWonder.applyEnergy();
        }
        else if (action.equals("bridgeApplyEnergyRoll"))
            useRoll((int)(condition.requiredValue() - condition.currentValue()));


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

    private void useRoll(int cnt)
    {
        BatteryListWindow.show(new BatteryListWindow.BatteryApplyDelegate()
        {
            @Override
            public void onApply(int energyCount)
            {
                // Adds the chosen battery count to the wonder; no profile energy is spent here.
                mWonder.addEnergy(energyCount);
            }
        });
    }
}
