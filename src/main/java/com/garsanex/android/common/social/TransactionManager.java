/*
 * Keeps gift transaction ids in attemptCounts until the server confirms them. handleCommitResponse
 * adds an id taken from a gift-add response. commitGifts sends all pending ids in one giftCommit
 * request. When the server answers, confirmed ids are removed and the rest have their count
 * raised. save hands out the map and restore merges one back, then commits at once.
 */
package com.garsanex.android.common.social;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Gift commits waiting for the server's acknowledgement, each with its retry count; an id is
 * dropped once the server confirms it or after 10 attempts.
 */
public class TransactionManager {
    private SocialManager mSocial;
    /**
     * Keyed by the id as a string; the value is how many commit responses the id has outlived.
     */
    HashMap<String, Integer> attemptCounts = new HashMap<String, Integer>();

    public TransactionManager(SocialManager social) {
        mSocial = social;
    }

    void removePending(ArrayList<String> ids) {
        for (String id : ids) {
            attemptCounts.remove(id);
        }
    }

    /**
     * Reads the transaction "id" from a giftAdd response, queues it and commits what is pending.
     */
    public void handleCommitResponse(int code, byte[] body, int type) {
        String serverResponse = (body != null) ? new String(body) : "";
        HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, serverResponse);
        int id = 0;
        if (response != null && response.get("data") instanceof HashMap) {
            id = AndroidHelpers.getIntValue(((HashMap<String, Object>) response.get("data")).get("id"));
        }
        // An id of 0 means no usable id was found, so nothing is queued.
        if (id != 0) {
            attemptCounts.put(String.valueOf(id), 0);
            commitGifts(type);
        }
    }

    public void commitGifts(int giftType) {
        // Only gift type 0 is committed; any other type returns at once.
        if (attemptCounts.size() == 0 || giftType != 0) return;

        StringBuilder sb = new StringBuilder();
        // Iterating over a copy's keys lets ids be removed from attemptCounts inside the loop. An
        // id at 10 attempts is still sent this once but is no longer tracked.
        Set<String> ids = new HashMap<String, Integer>(attemptCounts).keySet();
        for (String id : ids) {
            sb.append(id).append(":");
            if (attemptCounts.get(id) >= 10) attemptCounts.remove(id);
        }
        // The map was non-empty, so at least one "id:" was appended; dropping the last colon
        // leaves, for example, 12:15.
        sb.deleteCharAt(sb.length() - 1);

        mSocial.sendRequest("giftCommit&giftIds=" + sb, mSocial.new SocRequestListener(true) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (mData instanceof ArrayList) {
                    removePending((ArrayList<String>) mData);
                }
                // Runs after confirmed ids are removed, so only unconfirmed ids gain an attempt.
                for (String key : attemptCounts.keySet()) {
                    attemptCounts.put(key, attemptCounts.get(key) + 1);
                    Log.e("TransactionManager", "id = " + key + ": attempt = " + attemptCounts.get(key));
                }
            }
        });
    }

    public HashMap<String, Integer> save() {
        // Returns the live map, not a copy, so later changes show in it.
        return attemptCounts;
    }

    public void restore(HashMap<String, Object> data) {
        if (data != null && data.size() != 0) {
            for (String key : data.keySet()) {
                attemptCounts.put(key, AndroidHelpers.getIntValue(data.get(key)));
            }
            commitGifts(0);
        }
    }
}
