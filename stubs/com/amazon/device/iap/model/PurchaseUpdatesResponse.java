// Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse (not served by any registry): the getters its callers read; the stand-in service never sends one.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, UserData userData) {
        this.status = status;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * Always false here; in the Amazon SDK, true means more receipts follow.
     */
    public boolean hasMore() {
        return false;
    }

    public UserData getUserData() {
        return userData;
    }
}
