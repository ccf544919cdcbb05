/*
 * Parses a player list for CommunityUsersRequest on a background thread and reports the result on
 * the main thread. The entries come from SocialManager.parsePlayerList, and the first one is given
 * to the callback. An empty result sets the connection-failed code so that the request's
 * notifyFailure reports it.
 */
package com.garsanex.android.common.server;

import android.os.AsyncTask;

import com.garsanex.android.common.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

class CommunityUsersTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<HashMap<String, Object>> users;
    final CommunityUsersRequest request;
    final ArrayList list;
    final SocialManager.Callback callback;

    CommunityUsersTask(CommunityUsersRequest request, ArrayList list, SocialManager.Callback callback) {
        this.request = request;
        this.list = list;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        users = request.socialManager.parsePlayerList(list);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Posted on the main thread once parsing is done; it stands in for the finish event the
        // request suppressed.
        EventBus.getInstance().notifyListeners("ActionSocRequestFinished", (Object) null, null);

        // Only the first parsed entry is delivered, even when several ids were requested.
        if (users.size() > 0) {
            HashMap<String, Object> user = users.get(0);
            callback.onSuccess(user);
        } else {
            request.socialManager.errorCode = SocialManager.SOC_E_CONN_FAILED;
        }

        // Runs on both branches, but only acts when the shared code is non-zero, as set just above
        // for an empty result.
        request.notifyFailure(callback);
    }
}
