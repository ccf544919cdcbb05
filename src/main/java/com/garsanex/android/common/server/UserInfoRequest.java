/*
 * Handles the full user-info reply for a player who is not yet cached. The entry is stored under
 * its uid, and a short-info request follows whose listener calls the same callback. A missing data
 * map or uid sets the connection-failed code, shows an error and fails the callback. Server and
 * network errors also end in onFailure.
 */
package com.garsanex.android.common.server;

import java.util.HashMap;

class UserInfoRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final SocialManager.Callback callback;

    UserInfoRequest(final SocialManager socialManager, boolean silent, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.callback = callback;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            HashMap<String, Object> data = (HashMap<String, Object>) this.response;

            if (data != null) {
                String uid = (String) data.get("uid");
                if (uid != null) {
                    socialManager.addPlayerInfo(uid, data);
                    // The callback is passed on, so success is reported by the follow-up request,
                    // not here.
                    socialManager.requestUserShortInfo(uid, callback);
                } else {
                    socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
                }
            } else {
                socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
            }

            // Checks the shared code again because the branches above may have set it; after a
            // successful hand-off nothing more happens here.
            if (socialManager.errorCode != 0) {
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
}
