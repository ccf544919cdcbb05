/*
 * Handles the "addAnyItem" action by checking that the parameters carry a type, a name and a
 * non-zero count, then passing the whole parameter map to the user profile's addItem with false.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddAnyItemAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName(){
        return "addAnyItem";
    }
    @Override
    public boolean handle(HashMap<String, Object> params){
        if(params == null){
            return false;
        }
        else {
            String type = params.containsKey("type") ? (String) params.get("type") : null;
            String name = params.containsKey("name") ? (String) params.get("name") : null;
            // A missing count becomes 0, which the check below rejects just like a missing type or
            // name; a negative count still passes.
            int count = params.containsKey("count") ? CommonUtils.toInt(params.get("count")) : 0;
            if(type == null || name == null || count == 0){
                return false;
            }
            ServiceLocator.getUserProfile().addItem(params, false);
        }
        return true;
    }
}
