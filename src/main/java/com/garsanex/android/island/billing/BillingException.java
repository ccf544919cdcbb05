package com.garsanex.android.island.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class BillingException extends Exception {
    /**
     * Checked exception for billing failures that carry only a message.
     */
    public BillingException() { super(); }
    public BillingException(String s) { super(s); }
}
