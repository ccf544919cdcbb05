/*
 * Processes the server's answer to a gift commit: transaction ids listed under "data" are removed
 * from the TransactionManager's pending map, and each id still pending then gets its attempt count
 * raised by one.
 */
package com.garsanex.android.common.server;

import android.util.Log;

import com.garsanex.android.common.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

class CommitRequest extends SocialManager.SocialRequest {
    final TransactionManager transactionManager;

    CommitRequest(final TransactionManager transactionManager, final SocialManager SocialManager, boolean gift) {
        // The parameter named SocialManager shadows the class name, so this qualified super call
        // uses that instance as the enclosing instance of the inner SocialRequest.
        SocialManager.super(gift);
        this.transactionManager = transactionManager;
    }

    public void onRawResponse(int code, byte[] response) {
        super.onRawResponse(code, response);
        // A null body is parsed as an empty string; the bytes are decoded with the platform
        // default charset.
        String   serverResponse = (response != null) ? new String(response) : "";
        HashMap<String, Object> jsonResponse = RequestManager.getInstance().parseResponse(code, serverResponse);
        // Starts empty so removePending always gets a non-null list, even if the response has no
        // "data".
        ArrayList<String> giftTrList = new ArrayList<String>();
        if (jsonResponse != null && jsonResponse.containsKey("data"))
            giftTrList = (ArrayList<String>) jsonResponse.get("data");

        //Удаление успешно обработанных транзакций из списка ожидающих
        transactionManager.removePending(giftTrList);

        //Увеличение счетчика повторных запросов
        if(transactionManager.attemptCounts != null && transactionManager.attemptCounts.size() != 0)
            for(String key : transactionManager.attemptCounts.keySet()) {
                // Runs after removal, so only unacknowledged ids are counted; commitGifts drops an
                // id once its count reaches 10.
                transactionManager.attemptCounts.put(key, transactionManager.attemptCounts.get(key) + 1);
                Log.e("TransactionManager", "id = " + key + ": attempt = " + transactionManager.attemptCounts.get(key));
            }
    }
}
