/*
 * Holds a store product's id, title, amount and currency code, and converts it to and from a map
 * keyed mProductID, mCaption, mAmount and mCode. The base getters ignore the fields and return
 * empty strings, 0.0 and USD, so toMap exports real values only for subclasses that override them.
 */
package com.garsanex.android.island.billing;

import com.garsanex.android.common.CommonUtils;

import java.util.HashMap;

public class ProductInfo {
    public String productId;
    public String title;
    public double amount;
    public String currencyCode;
    public String getProductId() {
        return "";
    }
    public String getTitle() {
        return "";
    }
    public double getAmount() {
        return 0.0;
    }
    public String getCurrencyCode() {
        return "USD";
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("mProductID", getProductId());
        ret.put("mCaption", getTitle());
        ret.put("mAmount", getAmount());
        ret.put("mCode", getCurrencyCode());
        return ret;
    }

    /**
     * Writes the fields directly, not through the getters. String.valueOf turns a missing key into
     * the text "null".
     */
    public void fromMap(HashMap<String, Object> row) {
        productId = String.valueOf(row.get("mProductID"));
        title = String.valueOf(row.get("mCaption"));
        amount = CommonUtils.toDouble(row.get("mAmount"));
        currencyCode = String.valueOf(row.get("mCode"));
    }
}
