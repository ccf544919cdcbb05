/*
 * Read-only view of one purchase: order, state, product, time, JSON and signature.
 */
package com.garsanex.android.island.billing;

public interface PurchaseInfo {
    String getOrderId();
    int getPurchaseState();
    String getProductId();
    double getPurchaseTime();
    String getOriginalJson();
    String getSignature();
}
