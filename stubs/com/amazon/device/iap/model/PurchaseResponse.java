// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse (not served by any registry): a status, the receipt (null when nothing was bought) and the user.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    /**
     * The Amazon SDK also has INVALID_SKU, ALREADY_PURCHASED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus status, Receipt receipt, UserData userData) {
        this.status = status;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
