/*
 * Tracks gift transactions the server has not yet confirmed, keyed by id with a count of commit
 * attempts. handleCommitResponse adds a new id and triggers commitGifts, which sends every pending
 * id in one request; CommitRequest then removes confirmed ids and increments the rest.
 * restoreAttempts refills the map from saved data and resends.
 */
package com.garsanex.android.common.server;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Class that maintains pending gift commits.<br/>
 * Maintains retry counter and removes pended gift ids from list
 * when it is acknowledged as received by server.
 */
public class TransactionManager {
    private SocialManager network;
    /**
     * Package-private so CommitRequest can increment the counts directly.
     */
    HashMap<String, Integer> attemptCounts = new HashMap<String, Integer>();

    public TransactionManager(SocialManager network) {
        this.network = network;
    }

    private void addPending(String id) {
        // A re-added id restarts its count at zero.
        attemptCounts.put(id, 0);
    }

    /**
     * giftTrList must be non-null since its size is read; ids not pending are ignored.
     */
    void removePending(ArrayList<String> giftTrList) {
        if (attemptCounts != null && giftTrList.size() > 0) {
            for (String id : giftTrList) {
                if (attemptCounts.containsKey(id))
                    attemptCounts.remove(id);
            }
        }
    }

    /**
     * Reads the "id" field from a response.<br/>
     * Adds id to pending list and commits gifts.
     */
    public void handleCommitResponse(int code, byte[] body, int type) {
        String   serverResponse = (body != null) ? new String(body) : "";
        HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, serverResponse);
        HashMap<String, Object> data = null;
        int id = 0;
        if (response != null) {
            data = (HashMap<String, Object>)response.get("data");
            if(data != null && data.containsKey("id")) {
                // An id of 0, or a response without data or id, counts as no transaction.
                id = CommonUtils.toInt(data.get("id"));
            }
        }
        // добавление транзакции в список транзакций ожидающих подтверждения
        if (id != 0) {
            addPending(String.valueOf(id));
            commitGifts(type);
        }
    }

    public void commitGifts(final int giftType) {
        // Don't sent request if nothing to send
        if (attemptCounts.size() == 0) return;
        final SocialManager.SocialRequest request = new CommitRequest(this, network, true);

        StringBuilder sb = new StringBuilder();

        // Iterates over a copy so entries can be removed from attemptCounts inside the loop.
        Set<String> ids = new HashMap<String, Integer>(attemptCounts).keySet();
        for (String id: ids) {
            sb.append(id).append(":");
            // An id at 10 or more attempts is still sent this time but dropped from the map, so it
            // is never retried.
            if (attemptCounts.get(id) >= 10) attemptCounts.remove(id);
        }
        // Removes the trailing colon; for ids 5 and 9 the list becomes "5:9", in HashMap order.
        // The map is non-empty here, so the builder is too.
        sb.deleteCharAt(sb.length() - 1);

        String serverCode = "";
        // Only type 0 has a query; other types return without sending, though ids past the limit
        // were already removed.
        switch (giftType) {
            case 0:
                serverCode = String.format("giftCommit&giftIds=%s", sb);
                break;
            default: break;
        }
        if (serverCode.equals(""))
            return;

        final String q = serverCode;

        // Sending is deferred into a Runnable passed to post(); q and request are final so it can
        // capture them.
        org.cocos2d.h.c.h().f().post(new Runnable() {
            public void run() {
                network.sendRequest(q, request);
            }
        });
    }

    public HashMap<String, Integer> getAttemptCounts() {
        // Returns the live map, so callers' changes affect pending state.
        return attemptCounts;
    }

    public void restoreAttempts(HashMap<String, Object> data) {
        if (data != null && data.size() != 0) {
            for (String key : data.keySet()) {
                // Values must be Integer or the cast throws; saved entries overwrite any current
                // counts with the same id.
                attemptCounts.put(key, (Integer) data.get(key));
            }
            // Restored ids are always resent as type 0 gifts.
            commitGifts(0);
        }
        Log.e("TransactionManager", "transactions = " + (data != null ? data.size() : 0));
    }
}
