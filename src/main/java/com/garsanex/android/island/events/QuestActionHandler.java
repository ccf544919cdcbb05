/*
 * Handles the questAction action by reading an action code act and a quest id from the data map
 * and forwarding them to the achievement tracker: 0 activates the quest, 1 finishes it and 2 fails
 * it, and both finishing and failing are followed by a refresh of that quest.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class QuestActionHandler implements ActionDispatcher.ActionHandler
    {
        @Override
        public String getActionName() {
            return "questAction";
        }
        @Override
        public boolean handle(HashMap<String, Object> data) {
            boolean ok = false;

            // Returns true whenever both keys are present, including an unknown code that is only
            // logged. Missing keys return false without touching any quest, and a quest value that
            // is not a String fails the cast.
            if (data.containsKey("act") && data.containsKey("quest")) {
                int action = CommonUtils.toInt(data.get("act"));
                String qid = (String) data.get("quest");

                switch (action) {
                    case 0:
                        ServiceLocator.getAchievementTracker().activateQuest(qid);
                        break;
                    case 1:
                        ServiceLocator.getAchievementTracker().finishQuest(qid);
                        ServiceLocator.getAchievementTracker().refreshQuest(qid);
                        break;
                    case 2:
                        ServiceLocator.getAchievementTracker().failQuest(qid);
                        ServiceLocator.getAchievementTracker().refreshQuest(qid);
                        break;
                    default:
                        Log.e("QuestActionActionHandler","No such action " + action + "for quest " + qid);
                        break;
                }
                ok = true;
            }
            return ok;
        }
    }
