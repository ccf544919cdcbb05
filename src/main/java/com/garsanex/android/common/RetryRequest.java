/*
 * Posts a request and retries with doubling delays when the request fails in transport. The
 * constructor stores its arguments and starts the first attempt at once, and each attempt is
 * posted to the activity's UI thread. The getUidList callback counts retries down and schedules
 * another attempt. Any raw response ends the cycle: onSuccess gets the parsed map, or onFailure is
 * called if parsing gives null or the map has "error". retriesCount is the total number of
 * attempts: with 3, the first two failures retry after 60 and 120 seconds, and the third calls
 * onFailure.
 */
package com.garsanex.android.common;

import android.app.Activity;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RetryRequest {

    public interface RequestCallback {
        void onSuccess(Object value);
        void onFailure();
    }

    private String url;
    private String params;
    private Activity activity;
    private RequestCallback callback;
    private int retriesLeft;
    /**
     * Doubled after each scheduled retry, giving 60, 120, 240 and so on seconds.
     */
    private int retryDelaySeconds = 60;

    public RetryRequest(Activity activity, String url, String params, int retriesCount, RequestCallback callback)
    {
        this.url = url;
        this.params = params;
        this.retriesLeft = retriesCount;
        this.callback = callback;
        this.activity = activity;

        startRequest();
    }

    public void startRequest() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doRequest();
            }
        });
    }

    private void doRequest() {
        RequestManager.CancellableRequestListener requestListener = new RequestManager.CancellableRequestListener()
        {
            @Override
            public void getUidList()
            {
                retry();
            }

            @Override
            public void onRawResponse(int i, byte[] bytes) {
                String response = new String(bytes);

                HashMap<String, Object> v = RequestManager.getInstance().parseResponse(i, response);

                // An error reply ends the cycle without a retry; only the failure callback path
                // retries.
                if(v == null || v.containsKey("error"))
                {
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(v);
                    }
                }
            }
        };

        RequestManager.getInstance().requestPost(url, params, 20000, 2, requestListener);
    }

    protected void retry()
    {
        --retriesLeft;

        // A retriesCount of 1 or less means the first failure goes straight to onFailure.
        if(retriesLeft <= 0)
        {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        ScheduledThreadPoolExecutor sheduler;
        // A new single-thread executor is made for each retry, and the task only calls
        // startRequest, which moves the next attempt back onto the UI thread.
        sheduler = new ScheduledThreadPoolExecutor(1);
        sheduler.schedule(new Runnable() {
            @Override
            public void run() {
                startRequest();
            }
        }, retryDelaySeconds, TimeUnit.SECONDS);

        retryDelaySeconds *= 2;
    }
}
