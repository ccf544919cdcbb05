/*
 * Handles "updatePlayerStats" by sending the player's unique name, public name and avatar id to
 * the social manager. Each field comes from the action when its key is present, otherwise from the
 * manager's current value. The update is sent only if all three are non-empty. The method returns
 * true for any non-null action.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import java.util.HashMap;

public class UpdatePlayerStatsActionHandler implements NetworkActionManager.NetworkActionHandler {

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        if (action == null)
            return false;

        IslandSocialManager islandSocialManager = ServiceLocator.getSocial();

        String uniqueName;
        // A present key always wins, even over the current value, and its value is turned into
        // text with String.valueOf.
        if (action.containsKey("uniqueName"))
            uniqueName = String.valueOf(action.get("uniqueName"));
        else
            uniqueName = islandSocialManager.myPlayerName();

        String publicName;
        if (action.containsKey("publicName"))
            publicName = String.valueOf(action.get("publicName"));
        else
            publicName = islandSocialManager.myPublicName();

        String avatarId;
        if (action.containsKey("avatarId"))
            avatarId = String.valueOf(action.get("avatarId"));
        else
            avatarId = islandSocialManager.myAvatar();

        boolean nameChecker = uniqueName != null && uniqueName.length() > 0;
        boolean publicNameChecker = publicName != null && publicName.length() > 0;
        boolean avatarChecker = avatarId != null && avatarId.length() > 0;

        // If any of the three values is null or empty, nothing is sent, yet the action still
        // reports true.
        if (nameChecker && publicNameChecker && avatarChecker) {
            // Both callbacks are empty, so neither success nor failure of the update changes
            // anything here.
            ServiceLocator.getSocial().setPlayerInfo(uniqueName, publicName, avatarId, new SocialManager.SocialDelegate() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onError() {
                }
            });
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "updatePlayerStats";
    }
}
