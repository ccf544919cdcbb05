/*
 * Handles the dispatched "activateAchievement" action by unlocking the achievement named in its
 * "name" entry at once through the shared AchievementManager. It returns false when that entry is
 * missing or null.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.AchievementManager;

import java.util.HashMap;

public class ActivateAchievementAction implements ActionDispatcher.ActionHandler
{
    @Override
    public String getActionName()
    {
        return "activateAchievement";
    }

    @Override
    public boolean handle(HashMap<String,Object> action)
    {
        // A key that is present but holds null passes this check and is rejected by the null test
        // below.
        if (!action.containsKey("name"))
        {
            return false;
        }

        String name = (String)action.get("name");
        if (name != null)
        {
            AchievementManager.getInstance().unlockImmediate(name);
            return true;
        }

        return false;
    }
}
