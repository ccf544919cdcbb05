/*
 * A single callback receiving a message string and its data string.
 */
package com.elravo.fzmobile.fzview.observer;

public interface JsMessageListener {
    void onJsMessage(String message, String data);
}
