/*
 * Callback that receives a token when authorization succeeds, or an error signal when it fails.
 */
package com.elravo.fzmobile.facebook;

public interface FacebookCallback {

    void onSuccess(String token);

    void onError();
}
