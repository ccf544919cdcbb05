/*
 * Handles "serverReward" by opening the reward info dialog for a reward the inventory controller
 * has not yet marked as received.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.dialogs.RewardInfoDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ServerRewardAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "serverReward";
    }

    /**
     * Returns false only for null params or an already received reward. Params with no reward map,
     * or a reward missing rewardId or rewardType, still return true without showing anything. Both
     * keys are read through String.valueOf, so numeric values reach isRewardReceived as text.
     */
    @Override
    public boolean handle(HashMap<String, Object> params){
        if (params == null) {
            return false;
        } else {
            if (params.containsKey("reward")) {
                HashMap rewardParams = (HashMap) params.get("reward");
                if (rewardParams.containsKey("rewardId") && rewardParams.containsKey("rewardType")) {
                    String rewardType = String.valueOf(rewardParams.get("rewardType"));
                    String rewardId = String.valueOf(rewardParams.get("rewardId"));
                    if (!ServiceLocator.getInventoryController().isRewardReceived(rewardType, rewardId)) {
                        RewardInfoDialog.show(params);
                    } else {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
