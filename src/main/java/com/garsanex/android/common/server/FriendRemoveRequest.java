/*
 * On a successful friend-removal reply, deletes the player from the manager's cache and posts a
 * friends-changed event. On error the cache stays as it was, and only the base class's handling
 * applies.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;

class FriendRemoveRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final String friendId;

    FriendRemoveRequest(final SocialManager socialManager, boolean silent, String friendId) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.friendId = friendId;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            // Uses the id stored at construction; nothing is read from the reply.
            socialManager.players.remove(friendId);
            EventBus.getInstance().notifyListeners("NotificationFriendsChanged", (Object) null, null);
        }
    }
}
