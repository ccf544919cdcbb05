/*
 * Quest activator with no building, names or icon. Its only work is to pass a finished quest's id
 * to the treasure maps manager so it can check its steps; every other callback does nothing or
 * returns false or null.
 */
package com.garsanex.android.island.activators;

import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

public class TreasureMapActivator implements QuestActivator
{
    @Override
    public String getName()
    {
        return "treasure_map";
    }

    @Override
    public String getNpcName()
    {
        // Returns null for the name, caption and icon alike, so callers must not rely on them
        // here.
        return null;
    }

    @Override
    public String getCaption()
    {
        return null;
    }

    @Override
    public String getNpcIcon()
    {
        return null;
    }

    @Override
    public void notifyNew(boolean _new)
    {
    }

    @Override
    public void notifyProgress(boolean inprogress)
    {
    }

    @Override
    public void onQuestFinished(String quest)
    {
        // Sends the finished quest's id to the treasure maps manager.
        ServiceLocator.getGameService().getTreasureMapsManager().checkSteps(quest);
    }

    @Override
    public void doAction(Object object, String quest)
    {
    }

    @Override
    public boolean doActionFromCondition(QuestCondition condition, int type)
    {
        return false;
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
}
