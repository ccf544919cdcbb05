/*
 * Delivers a leaderboard page to the caller: after the base class handles the raw reply, a zero
 * error code on the manager means responseData is passed on as a list, anything else reports
 * failure.
 */
package com.garsanex.android.common.server;

import java.util.ArrayList;

class LeaderboardRequest extends SocialManager.SocialRequest {
    final Leaderboard leaderboard;
    final SocialManager.Callback callback;

    LeaderboardRequest(final Leaderboard leaderboard, SocialManager manager, boolean gift, final SocialManager.Callback cb) {
        manager.super(gift);
        this.leaderboard = leaderboard;
        this.callback = cb;
    }
    
    @Override
    public void onRawResponse(int code, byte[] body) {
        super.onRawResponse(code, body);
        // Read only after super.onRawResponse has run on this reply.
        if (leaderboard.network.getErrorCode() == 0) {
            // responseData is inherited from SocialRequest and is cast without checking, so a
            // non-list payload throws ClassCastException.
            ArrayList<Object> results = (ArrayList<Object>)responseData;
            if(callback != null) {
                callback.onSuccess(results);
            }
        } else if(callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void getUidList() {
        // Any callback is told of failure after the base handling.
        super.getUidList();
        if(callback != null) {
            callback.onFailure();
        }
    }
}
