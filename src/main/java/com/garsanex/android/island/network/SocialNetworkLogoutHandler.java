package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

/**
 * Handler for logout from social network action
 */
public class SocialNetworkLogoutHandler implements NetworkActionManager.NetworkActionHandler {
    /**
     * Processes action and perform socialNetworkLogout.
     * @param params contains next data: {networkName: twitter/facebook/vkontakte}
     * @return always true
     */
    @Override
    public boolean processAction(HashMap<String, Object> params) {
        // String.valueOf never returns null; a missing key becomes the text "null". So the null
        // check never fails, and unknown names are simply ignored.
        String networkName = String.valueOf(params.get("networkName"));
        if(networkName != null) {
            if(networkName.equals("twitter")) {
                ServiceLocator.getProfileState().twitterLogout();
            }
            else if(networkName.equals("facebook")) {
                ServiceLocator.getProfileState().facebookLogout();
            }
            else if(networkName.equals("vkontakte")) {
                ServiceLocator.getProfileState().vkLogout();
            }
        }
        return true;
    }

    /**
     * Returns action which can be processed.
     * @return action name
     */
    @Override
    public String actionCanProcess() {
        return "socialNetworkLogout";
    }
}
