/*
 * Handles "addCert": it reads bonusType and bonusValue as strings, parses the value as an integer
 * and adds that many certificates of the named type through the resource manager.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddCertActionHandler implements NetworkActionManager.NetworkActionHandler {

    public AddCertActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {

        String resourceName;
        String value;

        int resourceCount;

        // A non-String value under either key makes its cast throw, which prints the stack trace
        // and returns false.
        try{
            resourceName = (String) response.get("bonusType");
            value = (String) response.get("bonusValue");
        } catch (ClassCastException e){
            e.printStackTrace();
            return false;
        }

        if (resourceName == null || value == null)
            return false;

        // bonusValue must be a decimal string above zero; for example "5" adds 5, while "abc", "0"
        // or "-3" each return false.
        try{
            resourceCount = Integer.parseInt(value);
        } catch (NumberFormatException e){
            return false;
        }

        if (resourceCount <= 0)
            return false;

        ServiceLocator.getProfileState().getResourceManager().addCert(resourceName, resourceCount);

        return true;
    }

    @Override
    public String actionCanProcess() {
        return "addCert";
    }
}
