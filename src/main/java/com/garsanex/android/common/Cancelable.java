/*
 * A single-method contract for anything that can be cancelled.
 */
package com.garsanex.android.common;

public interface Cancelable {
    public void cancel();
}
