/*
 * Handles the server reply to the registration request built by SocialManager.register. The base
 * class first parses the body and sets the shared error code. This class then makes sure the
 * manager knows the local player id and writes the nick, company name and avatar into that
 * player's cached entry. The callback gets onSuccess or onFailure. An avatar-changed event is
 * posted only when the avatar differs from the cached one or no entry existed. Network errors and
 * cancellation also end in onFailure.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;

import java.net.URLDecoder;
import java.util.HashMap;

class AvatarChangeRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final String avatarId;
    final String nick;
    final String companyName;
    final SocialManager.Callback callback;

    AvatarChangeRequest(final SocialManager socialManager, boolean silent, String avatarId, String nick, String companyName, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.avatarId = avatarId;
        this.nick = nick;
        this.companyName = companyName;
        this.callback = callback;
    }

    /**
     * Reads the uid field of the reply only when the manager has no player id yet; with an id
     * already set it succeeds without looking at the reply. A missing reply or uid sets the
     * connection-failed code and returns false, which leads to the error dialog and onFailure
     * below.
     */
    private boolean resolvePlayerId() {
        if (!socialManager.hasPlayerId()) {
            if (response != null) {
                HashMap<String, Object> map = (HashMap<String, Object>) response;
                String uid = (String) map.get("uid");
                if (uid != null) {
                    socialManager.playerId = uid;
                    return true;
                }
            }
            socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
            return false;
        }
        return true;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            if (resolvePlayerId()) {
                SocialManager.PlayerInfo2 info = socialManager.getPlayer(socialManager.playerId);
                boolean avatarChanged = true;
                if (info != null) {
                    // With a cached entry, a change is detected by comparing avatar ids as
                    // strings, e.g. cached "3" and new "3" suppress the event.
                    avatarChanged = !(info.getAvatarId().equals(avatarId));
                }
                else {
                    info = new SocialManager.PlayerInfo2();
                    socialManager.players.put(socialManager.playerId, info);
                }

                // Both values go through URLDecoder before caching; register hands the company
                // name over in its encoded form.
                info.setPrivateName(URLDecoder.decode(nick));
                info.setPublicName(URLDecoder.decode(companyName));
                info.setAvatarId(avatarId);

                if (callback != null) {
                    callback.onSuccess(null);
                }

                // Posted after the callback, and only on a real avatar change or when the entry
                // was created just above.
                if (avatarChanged) {
                    EventBus.getInstance().notifyListeners("NotificationAvatarChanged", (Object) null, null);
                }
            } else {
                socialManager.showErrorMessage(null);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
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
