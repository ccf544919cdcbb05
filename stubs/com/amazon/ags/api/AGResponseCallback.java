// Stand-in for Amazon GameCircle (discontinued, served by no registry): the callback type its callers implement.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T response);
}
