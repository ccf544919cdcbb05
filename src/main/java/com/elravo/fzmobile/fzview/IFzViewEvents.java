package com.elravo.fzmobile.fzview;

/**
 * The view events the controllers pass on to FzView's observers.
 */
interface IFzViewEvents {
}
