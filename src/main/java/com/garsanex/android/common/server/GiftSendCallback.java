/*
 * Handles the server reply to a giftAdd request from GiftManager.sendGift. Success is judged by
 * SocialManager's error code after the base class has parsed the response. Code 0 gives the
 * callback the parsed result, anything else reports failure. The raw response then goes to the
 * transaction manager in both cases. A null error string shows the generic gift error popup, and
 * request failures also reach the callback.
 */
package com.garsanex.android.common.server;

class GiftSendCallback extends SocialManager.SocialRequest
{
    final GiftManager manager;
    final SocialManager.Callback callback;

    GiftSendCallback(final GiftManager manager, final SocialManager socialManager, final boolean b, final SocialManager.Callback callback) {
        socialManager.super(b);
        this.manager = manager;
        this.callback = callback;
    }

    public void onResponse(final int n, final byte[] array) {
        super.onResponse(n, array);
        final SocialManager api = manager.api;
        if (api.getErrorCode() == 0) {
            if (callback != null) {
                callback.onSuccess(result);
            }
        }
        else if (callback != null) {
            callback.onFailure();
        }
        manager.transactions.handleCommitResponse(n, array, 0);
    }

    public void onError(final String s) {
        if (s != null) {
            super.onError(s);
            return;
        }
        manager.showGiftError(0, s);
    }

    public void onFailure() {
        super.onFailure();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
