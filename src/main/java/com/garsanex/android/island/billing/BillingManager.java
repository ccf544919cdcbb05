/*
 * Contract for a store billing backend: report availability, set up with setup and purchase
 * listeners, query or bulk-load product info, look up one product, and start a purchase by id.
 */
package com.garsanex.android.island.billing;

import com.garsanex.android.island.billing.PurchaseManager2;

import java.util.HashMap;

public interface BillingManager {
    public boolean isAvailable();
    public void initialize(final PurchaseManager2.BillingSetupListener onSetup, final PurchaseManager2.PurchaseEventListener onPurchaseUpdated);
    public void queryProducts(final String[] ids, final PurchaseManager2.DataLoadListener productsCallback);
    public ProductInfo getProduct(String id);
    public void purchase(final String id);
    public void loadProducts(HashMap<String, Object> products);
}
