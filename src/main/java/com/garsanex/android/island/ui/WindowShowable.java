/*
 * Callback that WindowManager.showWindow runs to display a window registered by name.
 */
package com.garsanex.android.island.ui;

public interface WindowShowable {
    void show();
}
