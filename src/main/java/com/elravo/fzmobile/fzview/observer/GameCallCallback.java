package com.elravo.fzmobile.fzview.observer;

/**
 * Handed to FzObserver.onGameCall along with the call.
 */
public interface GameCallCallback {
}
