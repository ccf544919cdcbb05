/*
 * Handles the reply to a friend request sent by nick. On success the returned user is merged into
 * the manager's player cache, marked with status 2, and a friends-changed event is posted. The
 * reply must be a map whose userId is either a String or an Integer; anything else counts as a
 * failed connection and shows an error. Network errors and cancel also end in the callback's
 * onFailure.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;

import java.util.HashMap;

class FriendAddRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final SocialManager.Callback callback;

    FriendAddRequest(final SocialManager socialManager, boolean silent, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.callback = callback;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR && (this.response instanceof HashMap)) {
            HashMap<String, Object> data = (HashMap<String, Object>) this.response;
            Object userId = data.get("userId");

            // The server may send the id as text or as a number; both become the String key of the
            // players map, e.g. Integer 42 becomes "42".
            String id = null;
            if (userId instanceof String) {
                id = (String) userId;
            }

            if (userId instanceof Integer) {
                id = String.valueOf((Integer) userId);
            }

            if (id != null) {
                // addPlayerInfo passes a server time of 0, so a lastActivityTime in the reply ends
                // up as the current time.
                socialManager.addPlayerInfo(id, data);
                SocialManager.PlayerInfo2 info = socialManager.getPlayer(id);
                // Set after the merge so that a status field in the reply cannot override it.
                info.setStatus(2);
                if (callback != null) {
                    callback.onSuccess(null);
                }
                EventBus.getInstance().notifyListeners("NotificationFriendsChanged", (Object) null, null);
            } else {
                socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
                socialManager.showErrorMessage(null);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onError() {
        super.onError();
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
