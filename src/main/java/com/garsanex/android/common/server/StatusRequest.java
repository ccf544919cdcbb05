/*
 * Handles each status-poll reply and keeps the polling chain alive by always scheduling the next
 * poll. A successful reply with data goes to handleStatusResponse and to the texture cache. The
 * retry delay then resets when invites are non-zero and otherwise steps to the next delay. Network
 * errors also reset the delay.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

class StatusRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;

    StatusRequest(final SocialManager socialManager, boolean silent) {
        socialManager.super(silent);
        this.socialManager = socialManager;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            HashMap<String, Object> data = (HashMap<String, Object>) this.response;

            boolean res = false;
            if (data != null) {
                res = socialManager.handleStatusResponse(data);
                socialManager.updateRetryIndex(res);

                ServiceLocator.getTextureCache().updateFromStatus(data);
            }
        }

        // Also runs after server errors, with the delay left unchanged.
        socialManager.scheduleStatusUpdate();
    }

    @Override
    public void onError() {
        // Does not call super, so a failed poll posts no finished event and shows no dialog.
        socialManager.updateRetryIndex(true);
        socialManager.scheduleStatusUpdate();
    }
}
