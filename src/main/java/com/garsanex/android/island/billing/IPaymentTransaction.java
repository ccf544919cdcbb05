/*
 * Read-only view of one payment, whose status is one of three codes: unknown, valid or invalid.
 */
package com.garsanex.android.island.billing;

public interface IPaymentTransaction
{
    int TRANSACTION_STATUS_UNKNOWN = 0;
    int TRANSACTION_STATUS_VALID = 1;
    int TRANSACTION_STATUS_INVALID = 2;

    String getId();
    int getStatus();
    String getProductId();
    double getTimestamp();
    String getReceiptData();
    String getSignature();
}
