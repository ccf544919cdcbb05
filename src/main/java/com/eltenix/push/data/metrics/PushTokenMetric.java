/*
 * Metric named "Push Token" with code "pt" that keeps the token as its one parameter and
 * serializes it as a JSON object with a "token" field; a JSONException is printed and the object
 * is returned without the field.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push token the device registered with.
 */
public final class PushTokenMetric extends Metric {

    public PushTokenMetric(String token) {
        super("Push Token", "pt");
        addParameter("token", token);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("token", getParameter("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
