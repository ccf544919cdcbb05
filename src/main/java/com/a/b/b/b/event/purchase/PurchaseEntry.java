/*
 * Serializable value that holds one purchase's order ID, price and currency code, stamped with the
 * time it was built; the fields are set once and read only through getters.
 */
package com.a.b.b.b.event.purchase;

import com.ixredor.sdk.utils.DeviceUtils;

import java.io.Serializable;

public class PurchaseEntry implements Serializable {
    private String orderId;
    private float price;
    private String currencyCode;
    private long timestamp;

    public PurchaseEntry(String orderId, float price, String currencyCode) {
        this.orderId = orderId;
        this.price = price;
        this.currencyCode = currencyCode;
        // The timestamp is the creation time, so entries keep their own times after being merged
        // into another event.
        this.timestamp = DeviceUtils.currentTimeMillis();
    }

    public String getOrderId() {
        return this.orderId;
    }

    public float getPrice() {
        return this.price;
    }

    public String getCurrencyCode() {
        return this.currencyCode;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
