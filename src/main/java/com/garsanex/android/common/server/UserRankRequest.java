/*
 * Returns the user's position on a leaderboard: after base handling, a zero error code and a "pos"
 * entry in the response map yield that position, and every other case reports failure.
 */
package com.garsanex.android.common.server;

import java.util.HashMap;

class UserRankRequest extends SocialManager.SocialRequest {
    final Leaderboard leaderboard;
    final SocialManager.Callback callback;

    UserRankRequest(final Leaderboard leaderboard, SocialManager manager, boolean gift, final SocialManager.Callback cb) {
        manager.super(gift);
        this.leaderboard = leaderboard;
        this.callback = cb;
    }

    @Override
    public void onRawResponse(int code, byte[] body) {
        super.onRawResponse(code, body);
        if (leaderboard.network.getErrorCode() == 0) {
            // responseData is cast to a map without checking.
            HashMap<String,Object> results = (HashMap<String,Object>)responseData;
            Object pos = results.get("pos");
            if (pos != null && callback != null) {
                int result = 0;
                // pos may arrive as Integer or String; any other type reports 0.
                if(pos instanceof Integer) {
                    result = (Integer)pos;
                }
                if(pos instanceof String) {
                    // A numeric string such as "12" gives 12; a non-numeric string throws
                    // NumberFormatException.
                    result = Integer.valueOf((String)pos);
                }
                callback.onSuccess(result);
            } else if (callback != null) {
                callback.onFailure();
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
