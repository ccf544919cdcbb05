/*
 * Handles the "socialNetworkLogout" action by logging the user profile out of the network named in
 * the "networkName" parameter.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SocialNetworkLogoutHandler implements ActionDispatcher.ActionHandler {

    @Override
    public String getActionName()
    {
        // The dispatcher routes actions with this name to handle.
        return "socialNetworkLogout";
    }

    @Override
    public boolean handle(HashMap<String, Object> params)
    {
        // String.valueOf yields the text "null" for a missing key, which matches no branch. Names
        // are compared case-sensitively, an unknown name logs out of nothing, and handle returns
        // true in every case.
        String networkName = String.valueOf(params.get("networkName"));
        if(networkName != null) {
            if(networkName.equals("twitter")) {
                ServiceLocator.getUserProfile().logoutTwitter();
            }
            else if(networkName.equals("facebook")) {
                ServiceLocator.getUserProfile().logoutFacebook();
            } else if(networkName.equals("vkontakte")) {
                ServiceLocator.getUserProfile().logoutVkontakte();
            }
        }
        return true;
    }
}
