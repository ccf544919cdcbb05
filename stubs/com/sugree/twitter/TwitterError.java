// Stand-in for the sugree Twitter client's TwitterError (served by no registry): the error the stand-in client reports.
package com.sugree.twitter;

public class TwitterError extends Exception {
    public TwitterError(String message) {
        super(message);
    }
}
