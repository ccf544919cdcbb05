/*
 * Applies the server's reply to an answer on an incoming friend request. An answer of 2 drops the
 * player from the manager's cache. Any other answer merges the returned user data and sets that
 * player's status to 1. Both paths post a friends-changed event. A reply without a userId sets the
 * connection-failed code and shows an error. No callback is involved, and server errors leave only
 * the error code set by the base class.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;

import java.util.HashMap;

class FriendAnswerRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final int answer;
    final String friendId;

    FriendAnswerRequest(final SocialManager socialManager, boolean silent, int answer, String friendId) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.answer = answer;
        this.friendId = friendId;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            // This is the same number that answerFriendRequest sent to the server; only 2 means
            // removal here.
            if (answer == 2) {
                socialManager.players.remove(friendId);
                EventBus.getInstance().notifyListeners("NotificationFriendsChanged", (Object) null, null);
            } else {
                // The data is cast without a check, so this branch expects the reply's data field
                // to be a map.
                HashMap<String, Object> data = (HashMap<String, Object>) this.response;
                String userId = (String) data.get("userId");
                if (userId != null) {
                    socialManager.addPlayerInfo(userId, data);
                    SocialManager.PlayerInfo2 info = socialManager.players.get(userId);
                    // Set after addPlayerInfo so that a status in the reply cannot override it.
                    info.setStatus(1);
                    EventBus.getInstance().notifyListeners("NotificationFriendsChanged", (Object) null, null);
                } else {
                    socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
                    socialManager.showErrorMessage(null);
                }
            }
        }
    }
}
