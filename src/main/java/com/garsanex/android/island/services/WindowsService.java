/*
 * Declares a single call that shows a window chosen by name.
 */
package com.garsanex.android.island.services;

public interface WindowsService {
    void showWindow(String name);
}
