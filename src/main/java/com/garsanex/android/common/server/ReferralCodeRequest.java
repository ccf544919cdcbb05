/*
 * Fetches the local player's own referral code. When the reply is a map with a code, the code is
 * cached in the manager's customData under myRefferalCode, so getReferralCode can return it at
 * once next time. The reply then goes to the callback. Server and network errors call onFailure.
 */
package com.garsanex.android.common.server;

import java.util.HashMap;

class ReferralCodeRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final SocialManager.Callback callback;

    ReferralCodeRequest(final SocialManager socialManager, boolean silent, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.callback = callback;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.getErrorCode() == SocialManager.SOC_E_NO_ERROR) {
            // Caching happens only inside this check, so a request made with a null callback
            // stores nothing.
            if (callback != null) {
                // Other reply shapes skip the caching but still reach onSuccess.
                if (this.response instanceof HashMap) {
                    HashMap<String, Object> data = (HashMap<String, Object>) this.response;
                    String referralCode = (String) data.get("code");
                    if (referralCode != null) {
                        socialManager.customData.put("myRefferalCode", referralCode);
                    }
                }

                callback.onSuccess(this.response);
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
