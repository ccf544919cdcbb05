// Stand-in for the Amazon In-App Purchasing SDK's Receipt (not served by any registry): the getters its callers read; the stand-in service never returns one.
package com.amazon.device.iap.model;

public interface Receipt {
    String getSku();

    ProductType getProductType();

    String getReceiptId();
}
