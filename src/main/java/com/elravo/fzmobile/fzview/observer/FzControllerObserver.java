package com.elravo.fzmobile.fzview.observer;

/**
 * A controller that follows the JS messages FzController passes on.
 */
public interface FzControllerObserver extends JsMessageListener {
}
