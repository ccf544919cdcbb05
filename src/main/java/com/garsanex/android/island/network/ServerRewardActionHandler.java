/*
 * Handles the "serverReward" action by reading the nested "reward" map and checking it against the
 * reward service. A reward the service neither stores nor marks complete opens the reward window.
 * A reward that is complete but no longer stored is added back with its items. Null input and any
 * reward already known return false.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ServerRewardWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerRewardActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        if(action == null)
            return false;

        if(!action.containsKey("reward"))
            return true;

        HashMap<String, Object> reward = (HashMap<String, Object>)action.get("reward");


        // A reward map missing either key is ignored but still returns true, the same as an action
        // with no reward.
        if(!reward.containsKey("rewardId") || !reward.containsKey("rewardType"))
            return true;


        String type = String.valueOf(reward.get("rewardType"));
        String tag = String.valueOf(reward.get("rewardId"));

        // Уже нажимали на эту награду
        if((ServiceLocator.getServerReward().rewardExist(type,tag)) || (ServiceLocator.getServerReward().rewardComplete(type,tag))) {

            // Only a complete but absent reward is re-added, and its items default to an empty
            // list when the server sent none.
            if((!ServiceLocator.getServerReward().rewardExist(type,tag)) && (ServiceLocator.getServerReward().rewardComplete(type,tag))) {
                ArrayList items = new ArrayList();
                if(reward.containsKey("items")) {
                    items = (ArrayList)reward.get("items");
                }
                ServiceLocator.getServerReward().addReward(type,tag,items);
            }

            return false;
        } else {
            ServerRewardWindow.show(action);
        }


        return true;
    }

    @Override
    public String actionCanProcess() {
        return "serverReward";
    }
}
