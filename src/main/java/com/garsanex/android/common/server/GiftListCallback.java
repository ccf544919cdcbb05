/*
 * Handles the server reply to the gift-list request that GiftManager.requestGiftList sends. The
 * base class parses the response into result first. A list result is merged into the manager's
 * gifts and the caller's callback gets the manager's whole gift list. Any other result reports
 * failure instead. A null error string goes to the manager's gift popup with code 0, which shows
 * the generic network error text.
 */
package com.garsanex.android.common.server;

import java.util.ArrayList;
import java.util.HashMap;

class GiftListCallback extends SocialManager.SocialRequest
{
    final GiftManager manager;
    final SocialManager.Callback callback;

    GiftListCallback(final GiftManager manager, final SocialManager socialManager, final boolean b, final SocialManager.Callback callback) {
        socialManager.super(b);
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResponse(final int n, final byte[] array) {
        super.onResponse(n, array);
        if (result instanceof ArrayList) {
            manager.mergeGifts((ArrayList<HashMap<String, Object>>)result);
            if (callback != null) {
                callback.onSuccess(manager.gifts);
            }
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();
    }

    @Override
    public void onError(final String s) {
        if (s != null) {
            super.onError(s);
        } else {
            manager.showGiftError(0, s);
        }
    }
}
