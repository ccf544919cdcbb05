// Stand-in for the sugree Twitter client's DialogError (served by no registry): the login-dialog error the stand-in client reports.
package com.sugree.twitter;

public class DialogError extends Exception {
    private final int errorCode;

    /**
     * failingUrl is dropped here; the library keeps it.
     */
    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
