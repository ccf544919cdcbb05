/*
 * Passes sync replies straight to SocialManager.onRawResponse without the base parse, so errorCode
 * and response are left untouched.
 */
package com.garsanex.android.common.server;

class SyncRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;

    SyncRequest(final SocialManager socialManager, boolean silent, int mode) {
        socialManager.super(silent, mode);
        this.socialManager = socialManager;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        socialManager.onRawResponse(responseCode, response);
    }
}
