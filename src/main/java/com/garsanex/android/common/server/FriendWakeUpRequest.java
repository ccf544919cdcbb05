/*
 * Handles the reply to a wake-up sent to a friend. Success, or server error code 13001, raises the
 * wake-count achievement counter by one and hands the reply data to the callback. Any other code
 * ends in onFailure.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.island.AchievementManager;

class FriendWakeUpRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final SocialManager.Callback callback;

    FriendWakeUpRequest(final SocialManager socialManager, boolean silent, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.callback = callback;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        // Code 13001 is accepted like success; the callback then receives null, since the base
        // class stores data only when no error key is present.
        if (socialManager.getErrorCode() == SocialManager.SOC_E_NO_ERROR || socialManager.getErrorCode() == 13001) {
            AchievementManager.getInstance().increaseCounter(1L, "count_wakes_sent");

            if (callback != null) {
                callback.onSuccess(this.response);
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
