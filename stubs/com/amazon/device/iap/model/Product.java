// Stand-in for the Amazon In-App Purchasing SDK's Product (not served by any registry): the getters its callers read; the stand-in service never returns one.
package com.amazon.device.iap.model;

public interface Product {
    String getSku();

    ProductType getProductType();

    String getTitle();

    String getPrice();

    String getDescription();

    String getSmallIconUrl();
}
