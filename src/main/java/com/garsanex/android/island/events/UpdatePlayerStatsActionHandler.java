/*
 * Handles the "updatePlayerStats" action by sending a profile update through the social service.
 * Unique name, public name and avatar id each come from the message when its key is present,
 * otherwise from the social manager's current value. The update is sent only when all three are
 * non-empty. It returns true for any non-null message and ignores the server's reply.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.server.ServerRequest;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialManager;

import java.util.HashMap;

public class UpdatePlayerStatsActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "updatePlayerStats";
    }

    @Override
    public boolean handle(HashMap<String, Object> data) {
        boolean result = false;
        if (data != null) {
            result = true;
            SocialManager socialManager = ServiceLocator.getSocialService();
            // A present key with a null value becomes the string "null" through String.valueOf, so
            // it passes the emptiness check below.
            String uniqueName = (data.containsKey("uniqueName"))
                    ? String.valueOf(data.get("uniqueName"))
                    : socialManager.getCurrentPrivateName();
            String publicName = (data.containsKey("publicName"))
                    ? String.valueOf(data.get("publicName"))
                    : socialManager.getCurrentPublicName();
            String avatar = (data.containsKey("avatarId"))
                    ? String.valueOf(data.get("avatarId"))
                    : socialManager.getCurrentAvatarId();

            if (uniqueName != null && uniqueName.length() > 0
                    && publicName != null && publicName.length() > 0
                    && avatar != null && avatar.length() > 0) {
                ServiceLocator.getSocialService().updateProfile(uniqueName, publicName, avatar, new ServerRequest.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

        }
        return result;
    }
}
