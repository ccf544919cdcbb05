/*
 * Handles the reply to the random-users request made by getCommunityIds. A non-null list replaces
 * the cached community players (status 0) through handleRandomUsers, and a community-changed event
 * follows. Errors or missing data leave lastRandomUsersTime unchanged, so later getCommunityIds
 * calls keep sending the request.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

class RandomUsersRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;

    RandomUsersRequest(final SocialManager socialManager, boolean silent) {
        socialManager.super(silent);
        this.socialManager = socialManager;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) this.response;
            if (data != null) {
                socialManager.handleRandomUsers(data);
                EventBus.getInstance().notifyListeners("NotificationCommunityChanged", (Object) null, null);
            }
        }
    }
}
