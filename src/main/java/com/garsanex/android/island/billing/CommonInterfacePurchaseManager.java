/*
 * Contract for a store-specific billing backend: start with completion and purchase callbacks,
 * fetch and look up product data, begin purchases by product or by id, and restore products from
 * saved maps.
 */
package com.garsanex.android.island.billing;

import java.util.HashMap;

public interface CommonInterfacePurchaseManager
{

    void start(IslandPurchaseManager.StartCompletedDelegate start, IslandPurchaseManager.PurchaseDelegate delegate);

    void onResume();

    boolean checkBillingSupported();

    void updateProductsInfo(String[] defaultProductIds, IslandPurchaseManager.ProductsInfoDelegate delegate);

    IProduct getProductInfo(String aProductID);

    void buyProduct(IProduct aProduct);

    void buyProduct(String aProductID);

    void cheatCallPaymentDone(String aSKU);

    void load(HashMap<String, Object> data);
}
