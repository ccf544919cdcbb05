/*
 * Sends service messages on as POST requests through a RequestManager that the constructor builds
 * from the given context. handleServiceMessage dispatches on the action code and acts only on
 * ACTION_SEND_REQUEST. sendRequest reads the "url" and "request" strings from the parameter map.
 * If a "toJsonObj" entry is present, it serializes it with Gson, URL-encodes it as a json field
 * and appends it to the request before posting.
 */
package com.garsanex.android.common;

import android.content.Context;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ServiceHandler {

    protected RequestManager mRequestManager = null;

    public final static int ACTION_SHUTDOWN_SERVICE = 0;
    public final static int ACTION_SEND_REQUEST = 1;

    public ServiceHandler(Context context) {
        mRequestManager = new RequestManager(context);
    }

    /**
     * Returns false for every other type, ACTION_SHUTDOWN_SERVICE included; returns true for a
     * send even when sendRequest drops it.
     */
    public boolean handleServiceMessage(int type, HashMap<String, Object> params) {
        boolean handled = true;
        switch (type) {
            case ACTION_SEND_REQUEST: {
                sendRequest(params);
            }
            break;
            default: handled = false;
        }

        return handled;
    }

    private void sendRequest(HashMap<String, Object> params) {
        if (params == null) return;
        String urlStr = (String) params.get("url");
        String request = (String) params.get("request");
        // A null map, url or request ends the call silently without posting anything.
        if (urlStr == null || request == null) return;
        StringBuilder requestBuilder = new StringBuilder(request);

        Object json = params.get("toJsonObj");
        if (json != null) {
            String jsonRequest = new Gson().toJson(json);
            String encodedJsonRequest;
            try {
                encodedJsonRequest = URLEncoder.encode(jsonRequest, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            // The request string is used as an already-encoded form body, e.g. "a=1" with a map
            // {x:1} becomes "a=1&json=%7B%22x%22%3A1%7D".
            requestBuilder.append("&json=");
            requestBuilder.append(encodedJsonRequest);
        }


        mRequestManager.sendPostRequest(urlStr, requestBuilder.toString(), 0, ACTION_SEND_REQUEST, null);
    }
}
