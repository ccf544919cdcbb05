// Stand-in for Amazon GameCircle (discontinued, served by no registry): the handle a request returns; the stand-in client never makes one.
package com.amazon.ags.api;

public interface AGResponseHandle<T> {
    void setCallback(AGResponseCallback<T> callback);
}
