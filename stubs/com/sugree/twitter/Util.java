// Stand-in for the sugree Twitter client's Util (served by no registry): parses a JSON answer; an answer carrying "error" raises TwitterError.
package com.sugree.twitter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    public static JSONObject parseJson(String response) throws JSONException, TwitterError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new TwitterError(json.getString("error"));
        }
        return json;
    }
}
