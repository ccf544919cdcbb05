/*
 * Handles the reply to a wall message delete. On success it does not pass on the delete response:
 * it fetches the current user's wall again, so the callback gets the fresh list through
 * WallListCallback. Without a callback nothing follows. Error codes other than 0 and request
 * failures report failure. A null error string shows the mapped wall error.
 */
package com.garsanex.android.common.server;

class WallDeleteCallback extends SocialManager.SocialRequest
{
    final WallManager manager;
    final SocialManager.Callback callback;

    WallDeleteCallback(final WallManager manager, final SocialManager socialManager, final boolean b, final SocialManager.Callback callback) {
        socialManager.super(b);
        this.manager = manager;
        this.callback = callback;
    }

    public void onResponse(final int n, final byte[] array) {
        super.onResponse(n, array);
        if (manager.api.getErrorCode() == 0) {
            if (callback != null) {
                manager.requestWallMessages(manager.api.getCurrentId(), callback);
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
