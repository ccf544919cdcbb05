/*
 * Base for metrics: a name, a code and a map of named parameters, which each subclass turns into
 * JSON through toJSON.
 */
package com.eltenix.core.data.metrics;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One metric: its name, the code that keys it in the SDK's report, and its parameters.
 */
public abstract class Metric implements Serializable {

    private final String metricName;
    private final String metricCode;
    /**
     * Parameter values must themselves be serializable for the metric to serialize.
     */
    private final HashMap<String, Object> parameters = new HashMap<String, Object>();

    protected Metric(String metricName, String metricCode) {
        this.metricName = metricName;
        this.metricCode = metricCode;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void addParameter(String key, Object value) {
        // A repeated key replaces its earlier value.
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    protected void addValueIfConsist(String key, JSONObject json) throws JSONException {
        // Keys that are absent or mapped to null are left out of the JSON rather than written as
        // null.
        if (parameters.get(key) != null) {
            json.put(key, parameters.get(key));
        }
    }

    public abstract JSONObject toJSON();
}
