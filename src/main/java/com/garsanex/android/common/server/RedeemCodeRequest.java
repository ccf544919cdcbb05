/*
 * Reports the outcome of applying a redeem code to the caller. On success the parsed data field
 * goes to onSuccess; a server error or a network error calls onFailure. The error dialog itself
 * comes from the base class unless the request is silent.
 */
package com.garsanex.android.common.server;

class RedeemCodeRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final SocialManager.Callback callback;

    RedeemCodeRequest(final SocialManager socialManager, boolean silent, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.callback = callback;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        // Reads the shared code that the base parse has just set for this reply.
        if (socialManager.getErrorCode() == SocialManager.SOC_E_NO_ERROR) {
            if (callback != null) {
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
