/*
 * Stela shop item that carries a target object, its object type and a float value. buy() shows the
 * loading indicator and sends a purchase request keyed by the sub type. When the response is a map
 * with "data" and no "error", it applies each requirement map to the user profile through
 * grantRewards, then reports success. A failed request is passed on to the caller's callback.
 */
package com.garsanex.android.island.pvp.stela.reward;

import com.garsanex.android.island.ac.dialog.ShopItemBase;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class StelaReward extends ShopItemBase {

    public String object;
    public String objectType;
    public float value;

    public StelaReward() {



    }

    @Override
    public void buy(final PvpManager.ResultCallback callback) {
        ServiceLocator.getPvpManager().showLoading();
        // The sub type holds the server "id" that RewardParser stored.
        ServiceLocator.getPvpManager().requestStelaBuyElement(getSubType(), new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object result) {

                // A null or non-map result returns without calling the callback at all.
                if (result == null ||
                        !(result instanceof HashMap)) {
                    return;
                }

                HashMap<String, Object> r = (HashMap<String, Object>) result;
                // Success needs "data" present and "error" absent; in any other case nothing is
                // applied and the callback is not called.
                if (!r.containsKey("error") && r.containsKey("data")) {
                    HashMap<String, Object> data = (HashMap<String, Object>) r.get("data");
                    grantRewards();
                    // The callback may be null, and success passes it null as the result.
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Each map in getRequirements (the parsed "price" list) is handed to applyItem in list order.
     */
    public void grantRewards() {
        for (HashMap<String, Object> reward : getRequirements()) {
            ServiceLocator.getUserProfile().applyItem(reward);
        }
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setObjectType(String type) {
        this.objectType = type;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
