/*
 * Handles the reply to a wallMessageList request. The parsed result is cast to a list of message
 * maps and handed to the callback. Only a wall that belongs to the current user is cached in the
 * manager, together with the load time that isCacheExpired reads. Other users' walls pass through
 * uncached.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.GameTimer;

import java.util.ArrayList;
import java.util.HashMap;

class WallListCallback extends SocialManager.SocialRequest
{
    final WallManager manager;
    /**
     * The wall owner the request was made for; compared with the current id on reply to decide
     * caching.
     */
    final String uid;
    final SocialManager.Callback callback;

    WallListCallback(final WallManager manager, final SocialManager socialManager, final boolean b, final String uid, final SocialManager.Callback callback) {
        socialManager.super(b);
        this.manager = manager;
        this.uid = uid;
        this.callback = callback;
    }

    @Override
    public void onResponse(final int n, final byte[] array) {
        super.onResponse(n, array);
        if (manager.api.getErrorCode() == 0) {
            // The cast is unchecked, so a non-list result only fails where the elements are used,
            // and a null result is passed on as null.
            final ArrayList<HashMap<String, Object>> wallMessages = (ArrayList<HashMap<String, Object>>) result;
            if (uid.equals(manager.api.getCurrentId())) {
                manager.wallMessages = wallMessages;
                // Stamping the time here starts the cache window that loadWall checks for the
                // user's own wall.
                manager.lastLoadTime = GameTimer.getCurrentTime();
            }
            if (callback != null) {
                callback.onSuccess(wallMessages);
            }
        }
        else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onError(final String s) {
        if (s != null) {
            super.onError(s);
        }
        else {
            // Reaches showWallError only with a null string, which then maps the SocialManager
            // error code to a message.
            manager.showWallError(s);
        }
    }
}
