/*
 * Handles the reply to a wall post. On success with a callback it logs the callback and fetches
 * the wall of the uid posted to, so the callback gets the updated message list through
 * WallListCallback. Non-zero error codes and request failures report failure to the callback, and
 * a null error string shows the mapped wall error.
 */
package com.garsanex.android.common.server;

import android.util.Log;

class WallPostCallback extends SocialManager.SocialRequest
{
    final WallManager manager;
    final SocialManager.Callback callback;
    /**
     * The wall posted to; reused to reload that same wall after a successful post.
     */
    final String uid;

    WallPostCallback(final WallManager manager, final SocialManager socialManager, final boolean b, final SocialManager.Callback callback, final String uid) {
        socialManager.super(b);
        this.manager = manager;
        this.callback = callback;
        this.uid = uid;
    }

    public void onResponse(final int n, final byte[] array) {
        super.onResponse(n, array);
        if (manager.api.getErrorCode() == 0) {
            if (callback != null) {
                Log.e("", "DELEGATE:" + callback + " request");
                manager.requestWallMessages(uid, callback);
            }
        }
        else if (callback != null) {
            callback.onFailure();
        }
    }

    public void onError(final String s) {
        if (s != null) {
            super.onError(s);
            return;
        }
        manager.showWallError(s);
    }

    public void onFailure() {
        super.onFailure();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
