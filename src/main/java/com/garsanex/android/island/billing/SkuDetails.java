/*
 * Parses one store product's JSON into string fields and keeps the raw text for toString.
 * optString gives "" for absent keys, and malformed JSON makes the constructor throw
 * JSONException.
 */
package com.garsanex.android.island.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;
    /**
     * Holds the key supplied by the caller. It is stored apart from productId and never compared
     * with it.
     */
    String sku;

    public SkuDetails(String sku, String jsonSkuDetails) throws JSONException {
        this.sku = sku;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
