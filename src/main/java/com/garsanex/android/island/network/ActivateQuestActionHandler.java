/*
 * Handles "activateQuest" by forwarding the quest id, the "activators" list and the
 * "finishedQuests" list from the response to the quest service's activateQuest.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivateQuestActionHandler implements NetworkActionManager.NetworkActionHandler {


    public ActivateQuestActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {
        if (!response.containsKey("quest"))
            return false;

        String quest = (String)response.get("quest");
        // Only "quest" is required; the two lists are passed as null when absent, and the casts
        // expect ArrayList values.
        ArrayList<String> activators = (ArrayList<String>)response.get("activators");
        ArrayList<String> canceled = (ArrayList<String>)response.get("finishedQuests");

        ServiceLocator.getQuestService().activateQuest(quest, activators, canceled);
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "activateQuest";
    }
}
