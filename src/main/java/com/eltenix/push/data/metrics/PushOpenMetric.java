/*
 * Metric named "Push Open" with code "po" that keeps the push id as its one parameter and
 * serializes it as a JSON object with a "pushId" field; a JSONException is printed and the object
 * is returned without the field.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push was received; carries the push's "_k" id.
 */
public final class PushOpenMetric extends Metric {

    public PushOpenMetric(int pushId) {
        super("Push Open", "po");
        addParameter("pushId", pushId);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("pushId", getParameter("pushId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
