/*
 * Handles the server action "questAction" by turning a quest off, turning it on, or finishing it,
 * depending on the numeric code in "act". Enabling and finishing also refresh the quest's marker
 * through checkForRightSymbol.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class QuestActionActionHandler implements NetworkActionManager.NetworkActionHandler {
    public String actionCanProcess() { return "questAction"; }

    public boolean processAction(HashMap<String, Object> action) {
        // An action missing either key returns false; with both keys present it returns true, even
        // when the code is unknown and only logged.
        if(action.containsKey("act") && action.containsKey("quest"))
        {
            int act = AndroidHelpers.getIntValue(action.get("act"));
            String quest = ((String)action.get("quest"));
            switch (act)
            {
                case 0:     //Отключение квеста
                    ServiceLocator.getQuestService().deactivateQuest(quest);
                    break;
                case 1:     //Включение квеста
                    ServiceLocator.getQuestService().activateQuest(quest);
                    ServiceLocator.getQuestService().checkForRightSymbol(quest);
                    break;
                case 2:     //Завершение квеста
                    ServiceLocator.getQuestService().finishQuest(quest);
                    ServiceLocator.getQuestService().checkForRightSymbol(quest);
                    break;
                default:
                    Log.e("QuestActionActionHandler","No such action " + act + "for quest " + quest);
                    break;
            }

            return true;
        }

        return false;
    }
}
