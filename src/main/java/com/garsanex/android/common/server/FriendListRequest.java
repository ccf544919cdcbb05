/*
 * Processes the friend-list reply. The list under data replaces the connected players in the
 * manager's cache through updateFriendList. The server's top-level time field is used to turn each
 * friend's last-activity timestamp into a local time. A friends-changed event follows each
 * successful update. Errors and an empty data field leave the cache and its refresh time
 * unchanged.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

class FriendListRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;

    FriendListRequest(final SocialManager socialManager, boolean silent) {
        socialManager.super(silent);
        this.socialManager = socialManager;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        // The raw bytes are decoded with the platform default charset, as in the base class.
        String responseString = new String(response);

        // The body is parsed a second time only to read the top-level time field. If parsing
        // fails, result is null and the time is taken as 0.
        HashMap<String, Object> result = RequestManager.getInstance().parseResponse(responseCode, responseString);
        int tmp = result != null ? CommonUtils.toInt(result.get("time")) : 0;
        // Widened to long because applyPlayerData does its time arithmetic in long seconds.
        long time = tmp;

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) this.response;
            if (data != null) {
                socialManager.updateFriendList(data, time);
                EventBus.getInstance().notifyListeners("NotificationFriendsChanged", (Object) null, null);
            }
        }
    }
}
