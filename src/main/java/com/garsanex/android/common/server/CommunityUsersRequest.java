/*
 * Handles the reply to a short-info request for one or more player ids. A successful list is
 * handed to CommunityUsersTask, which parses it off the main thread. Missing data or a server
 * error is reported to the callback at once. The finished event is posted as soon as the reply
 * arrives, and the base class's own finish event is turned off by the empty override at the end.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

class CommunityUsersRequest extends SocialManager.SocialRequest {
    final SocialManager socialManager;
    final SocialManager.Callback callback;

    CommunityUsersRequest(final SocialManager socialManager, boolean silent, SocialManager.Callback callback) {
        socialManager.super(silent);
        this.socialManager = socialManager;
        this.callback = callback;
    }

    @Override
    public void onRawResponse(int responseCode, byte[] response) {
        EventBus.getInstance().notifyListeners("ActionSocRequestFinished", null, Boolean.valueOf(true));
        // The base parse calls notifyFinished, which is empty here, so it posts no second finished
        // event.
        super.onRawResponse(responseCode, response);

        if (socialManager.errorCode == SocialManager.SOC_E_NO_ERROR) {
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) this.response;
            if (data != null) {
                parseInBackground(callback, data);
            } else {
                // super.notifyFinished reaches the base implementation, so a non-silent request
                // still reports its finish on these failure paths.
                super.notifyFinished();
                socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
                notifyFailure(callback);
            }
        } else {
            super.notifyFinished();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    protected void parseInBackground(SocialManager.Callback callback, ArrayList<HashMap<String, Object>> data) {
        (new CommunityUsersTask(this, data, callback)).execute(new Void[0]);
    }

    /**
     * Acts only when the shared error code is non-zero. CommunityUsersTask calls it after parsing,
     * so a successful parse passes through without a dialog.
     */
    protected void notifyFailure(SocialManager.Callback callback) {
        if (socialManager.errorCode != SocialManager.SOC_E_NO_ERROR) {
            socialManager.showErrorMessage(null);
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    @Override
    public void onError() {
        super.onError();
        if (callback != null) {
            callback.onFailure();
        }
    }

    // the finish notification is sent when background parsing completes
    @Override
    protected void notifyFinished() {

    }
}
