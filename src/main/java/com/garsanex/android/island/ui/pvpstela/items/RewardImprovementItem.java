/*
 * A PvP stela improvement whose purchase is confirmed by the server and then settled on the local
 * profile, carrying an object type, object name and numeric value through plain accessors. buy
 * sends the item id through PvPManager and shows a blocking window while the request runs. On a
 * valid reply, applyResourcesAfterBuy passes each price entry to the profile state, and then the
 * caller's delegate is told it succeeded.
 */
package com.garsanex.android.island.ui.pvpstela.items;

import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.pvpstela.DefaultImprovementItem;

import java.util.HashMap;

public class RewardImprovementItem extends DefaultImprovementItem {
    public String getObject() {
        return mObject;
    }

    public void setObjectType(String objectType) {
        mObjectType = objectType;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public void setObject(String object) {
        mObject = object;
    }

    public void setValue(float value) {
        this.mValue = value;
    }
    public float getValue() {
        return mValue;
    }

    public String mObjectType;

    public String mObject;

    public float mValue;

    @Override
    public void buy(final PvPManager.PvPRequestDelegate delegate) {

        ServiceLocator.getPvPManager().requestStelaItemBuy(getId(), new PvPManager.PvPRequestAdapter(){
            @Override
            public void onPreExecute() {
                ServiceLocator.getPvPManager().showBlockWindow();
            }
            @Override
            public void onSuccess(Object object) {
                // A reply that is not a map, contains "error" or lacks "data" ends here, so no
                // price entries are applied and the delegate gets neither success nor error.
                if(object == null || !(object instanceof  HashMap)){
                    return;
                }
                HashMap<String,Object> result = (HashMap<String, Object>) object;
                if(result.containsKey("error")||!result.containsKey("data")){
                    return;
                }
                HashMap<String,Object> data = (HashMap<String, Object>) result.get("data");

                // Resources are applied before the delegate is told, so its onSuccess already sees
                // the updated profile; the delegate receives null, not the reply.
                applyResourcesAfterBuy();
                if(delegate!=null)
                    delegate.onSuccess(null);
            }

            @Override
            public void onError() {
                if(delegate!=null)
                    delegate.onError();
            }
        });
    }
    /**
     * Hands every entry from getPrice() to applyCommonItem in list order; with an empty price list
     * the profile is left unchanged.
     */
    public void applyResourcesAfterBuy(){
        for(HashMap<String,Object> item : this.getPrice()){
            ServiceLocator.getProfileState().applyCommonItem(item);
        }

    }
}
