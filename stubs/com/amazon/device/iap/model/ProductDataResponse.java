// Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (not served by any registry): a status, no products, and the skus that were asked for as unavailable.
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus status, Set<String> unavailableSkus) {
        this.status = status;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    /**
     * Always empty here; the Amazon SDK maps each available sku to its Product.
     */
    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }
}
