package com.garsanex.android.island.billing;

// A checked exception generated when there is an error with an In-App Billing API result.
public class BillingResultException extends Exception {
    /**
     * Failure carried as a BillingResult; its message becomes the exception message.
     */
    BillingResult result;

    public BillingResultException(BillingResult r) {
        this(r, null);
    }

    public BillingResultException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingResultException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    /**
     * Same as the BillingResult form, building the result from a response code and message.
     */
    public BillingResultException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    // Returns the BillingResult causing the exception.
    public BillingResult getResult() { return result; }
}
