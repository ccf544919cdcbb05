/*
 * Debug callbacks for connections, responses and log lines; callers here check isDebug before each
 * callback.
 */
package com.net.http;

import java.net.HttpURLConnection;

public interface RequestListener {
    public void onResponse(Response response);

    public void onLog(String message);

    public void onConnection(HttpURLConnection connection, Object payload);

    boolean isDebug();
}
